/*
 * Robolectric tests of the QR scanner: each one hands the activity a decoded Result as the camera
 * would, idles the main looper and answers the alert dialog the scanner shows. For a known song
 * link the dialog offers to open the song; accepting starts SongTextActivity with the song's id
 * and finishes the scanner. A code that names no song gets a not-found message instead, and
 * declining either dialog only finishes the scanner.
 */
package sk.ixdeno.songbook.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import sk.ixdeno.songbook.R;
import sk.ixdeno.songbook.SongListActivity;
import sk.ixdeno.songbook.SongTextActivity;
import sk.ixdeno.songbook.TestSupport;
import sk.ixdeno.songbook.data.DataManager;

@RunWith(RobolectricTestRunner.class)
public class BarCodeScannerActivityTest {

    @Before
    public void setUp() {
        // Deleting the database first gives each test the freshly seeded songs, untouched by
        // earlier tests.
        TestSupport.resetDatabase();
        // The scanner is opened from the song list, which sets the image loader up.
        DataManager.initImageLoader(RuntimeEnvironment.getApplication());
    }

    /** Opens the scanner and hands it a decoded code, as the camera does. */
    private static BarCodeScannerActivity scan(String code) {
        BarCodeScannerActivity scanner = Robolectric.buildActivity(BarCodeScannerActivity.class).setup().get();
        // There is no barcode image and the scale is 1, so handleDecode here must work from the
        // Result's text alone.
        scanner.handleDecode(new Result(code, null, null, BarcodeFormat.QR_CODE), null, 1f);
        shadowOf(Looper.getMainLooper()).idle();
        return scanner;
    }

    @Test
    public void scannedSongOpensItsCard() {
        BarCodeScannerActivity scanner = scan("https://www.sheetmusic.example/song/3193");
        assertEquals("Point the camera at the QR code of a song from sheetmusic.example",
                ((TextView) scanner.findViewById(R.id.qrCodeScaningUpperText)).getText().toString());
        assertEquals("Pod horou zelenou", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        TestSupport.answer(DialogInterface.BUTTON_POSITIVE);
        // getNextStartedActivity takes the intent off the scanner's queue; null means that nothing
        // was started.
        Intent opened = shadowOf(scanner).getNextStartedActivity();
        assertEquals(SongTextActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(3, opened.getLongExtra(SongListActivity.SONG_ID, -1));
        assertTrue(scanner.isFinishing());

        // A second scanner is needed, since the first one is already finishing.
        BarCodeScannerActivity cancelled = scan("https://www.sheetmusic.example/song/3193");
        TestSupport.answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());
        assertEquals(null, shadowOf(cancelled).getNextStartedActivity());
    }

    @Test
    public void codesThatAreNoPositiveMultipleOf31AreNotFound() {
        // These are a number with no song, zero, and no number at all after the slash.
        for (String code : new String[] {"https://www.sheetmusic.example/song/3194", "https://www.sheetmusic.example/song/0",
                "https://www.sheetmusic.example/song/"}) {
            BarCodeScannerActivity scanner = scan(code);
            assertEquals("This QR code is not a song of www.app-server.example.",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            // The scanner stays open while the message shows; only declining the message finishes
            // the activity.
            assertFalse(scanner.isFinishing());
            TestSupport.answer(DialogInterface.BUTTON_NEGATIVE);
            assertTrue(scanner.isFinishing());
        }
    }
}
