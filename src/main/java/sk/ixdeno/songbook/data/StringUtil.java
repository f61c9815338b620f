/*
 * Stateless helpers: accent stripping for search, SHA-256 hashing with an optional random salt,
 * and reading the sheet id off the end of a scanned address.
 */
package sk.ixdeno.songbook.data;

import android.content.Context;

import java.text.Normalizer;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Text helpers for search, keys and scanned codes.
 */
public class StringUtil {

    /** The number a scanned sheet address ends in, its sheet id. */
    private static final Pattern TRAILING_NUMBER = Pattern.compile("(\\d+)$");

    /**
     * The text without diacritics, for example "Tichá dolina" gives "Ticha dolina".
     */
    public static String removeAccents(String text) {
        // NFD splits a letter such as á into a plus a combining mark, and the mark class then
        // drops the marks.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /**
     * The SHA-256 hash of the text's UTF-8 bytes, Base64-encoded.
     */
    public static String getHash(String text) {
        return Base64.encodeBase64String(DigestUtils.sha256(text));
    }

    /**
     * The hash of the key with a random salt added.
     */
    public static String salting(String key) {
        // A fresh random UUID is prepended on each call, so the same key gives a different hash
        // every time.
        return getHash(UUID.randomUUID() + key);
    }

    /**
     * The number the scanned text ends in, or -1 when it ends in none.
     */
    public int getSheetIdFromUrl(String url, Context context) {
        Matcher matcher = TRAILING_NUMBER.matcher(url);
        try {
            // Example: text ending in /105 gives 105, and text ending in a slash gives -1.
            return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
        } catch (NumberFormatException e) {
            // A run of digits too long for an int also gives -1.
            return -1;
        }
    }
}
