/*
 * Builds and shows the app's modal dialogs: an offline notice, confirmations that start a song
 * download, a save prompt for edited song text, random-song offers and a QR-not-found notice. Each
 * method creates an AlertDialog.Builder on the given context, wires the button listeners and shows
 * the dialog at once. The work the user chooses runs inside those listeners. Download
 * confirmations zero the static SongsXmlHandler counters and then hand off to DataManager. The
 * random-song dialogs cast the context to SongTextActivity and push the picked song into it. The
 * static shake_popup_showed flag is shared across all Alert instances.
 */
package sk.ixdeno.songbook.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;

import sk.ixdeno.songbook.ListAdapterMySheets;
import sk.ixdeno.songbook.R;
import sk.ixdeno.songbook.SongListActivity;
import sk.ixdeno.songbook.SongTextActivity;
import sk.ixdeno.songbook.dat.handlers.SongsXmlHandler;

public class Alert {

    /**
     * Set only by showShakeDetect, just before it vibrates.
     */
    private Vibrator vibrator;
    /**
     * This flag is static, so all Alert instances share it. showShakeDetect sets it, and only that
     * dialog's two buttons clear it. That way at most one shake dialog is open at any time.
     */
    public static boolean shake_popup_showed = false;

    /**
     * Cancelable, so back or a tap outside also closes it. The positive listener is empty because
     * AlertDialog dismisses itself after any button click.
     */
    public void showOfflineAlert(final Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle(ctx.getText(R.string.offline_title))
                .setMessage(ctx.getText(R.string.offline_msg))
                .setCancelable(true)
                .setPositiveButton(R.string.positive_choice,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Confirms a download of every category in the list. The negative button does nothing. The
     * positive one starts DataManager.getSongList at index 0, so the whole chain runs and
     * downloadFailed starts cleared.
     */
    public void showDownloadingConfirmation(final Context ctx, final String hash, final DataManager datamanager, final List<CategoryDao> categories) {

        String msg = ctx.getString(R.string.sheet_downl_confirm_msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.sheet_downl_confirm_title)).setMessage(msg).setCancelable(false).setNegativeButton(ctx.getString(R.string.negative_choice), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        }).setPositiveButton(ctx.getString(R.string.positive_choice), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Zeroes the static counters before the download starts, since static fields keep
                // the values left from any earlier download.
                SongsXmlHandler.inserted = 0;
                SongsXmlHandler.updated = 0;
                datamanager.getSongList(categories, 0, hash);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }


    /**
     * Confirms a refresh of one category. The negative button stops the swipe-refresh indicator,
     * as no download runs that would stop it. After the positive button, the download's
     * onPostExecute stops it instead.
     */
    public void showDownloadingConfirmation(final Context ctx, final String hash, final DataManager datamanager, final CategoryDao category, final SwipeRefreshLayout mSwipeRefreshLayout, final ListAdapterMySheets adapter) {

        String msg = ctx.getString(R.string.sheet_downl_confirm_msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.sheet_downl_confirm_title)).setMessage(msg).setCancelable(false).setNegativeButton(ctx.getString(R.string.negative_choice), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }).setPositiveButton(ctx.getString(R.string.positive_choice), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                SongsXmlHandler.inserted = 0;
                SongsXmlHandler.updated = 0;
                // Index 0 is passed, but this method downloads only the given category.
                datamanager.getSongListAccCategoryId(category, 0, hash, mSwipeRefreshLayout, adapter);

                // The tracking hit is built after the download task is started. Its screen text
                // uses getCatName with the category's own server id, so fixed categories appear
                // under their localized names.
                final HashMap<String, String> hitParameters = new HashMap<String, String>();
                hitParameters.put("&t", "appview");
                hitParameters.put("&cd", "Refreshing category "+category.getCatName(category.getServerCategoryId(), ctx));
                // A null static tracker skips the hit silently.
                if (SongListActivity.tracker != null)
                    SongListActivity.tracker.send(hitParameters);

            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * text is the edited song text passed in by the caller. The positive button saves it by song
     * id and shows it, while the negative button throws the edit away. Both paths hide the editor
     * and show the text view again.
     */
    public void showSaveConfirmation(final Context ctx,
                                     final int songId,
                                     final SongDataSource songDataSource,
                                     final String text,
                                     final TextView actualSongTextView,
                                     final EditText songEditText) {

        String msg = ctx.getString(R.string.save_confirm_msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.save_title)).setMessage(msg).setCancelable(false).setNegativeButton(ctx.getString(R.string.negative_choice), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                songEditText.setVisibility(View.GONE);
                // Copies the shown, saved text back into the editor, so the next edit starts from
                // it and not from the discarded draft.
                songEditText.setText(actualSongTextView.getText());
                actualSongTextView.setVisibility(View.VISIBLE);
            }
        }).setPositiveButton(ctx.getString(R.string.positive_choice), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The store is updated before the view, so the shown text matches the saved one.
                songDataSource.updateSongText(songId, text);
                actualSongTextView.setText(text);
                songEditText.setVisibility(View.GONE);
                actualSongTextView.setVisibility(View.VISIBLE);
                Toast.makeText(ctx, ctx
                        .getString(R.string.text_changed), Toast.LENGTH_SHORT).show();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }


    /**
     * Offers a random song from categoryId. ctx must be a SongTextActivity, because the positive
     * button casts it to pass the picked song on.
     */
    public void showShakingInfo(final Context ctx, final long categoryId, final SongDataSource songDataSource) {

        String msg = ctx.getString(R.string.random_msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // The message is parsed as HTML, so markup in the random_msg string renders as formatting.
        builder.setTitle(ctx.getString(R.string.random_title)).setMessage(Html.fromHtml(msg)).setCancelable(false).setNegativeButton(ctx.getString(R.string.negative_choice), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        }).setPositiveButton(ctx.getString(R.string.positive_choice), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                SongDao mySong = songDataSource.getRandomSong(categoryId);
                ((SongTextActivity) ctx).updateActualText(mySong);

                // The %song% placeholder is replaced with the song's name and performer before
                // HTML parsing, so markup in that name is parsed too.
                Toast.makeText(ctx, Html.fromHtml(ctx.getString(R.string.random_toast).replace("%song%", mySong.getNameWithPerformer())), Toast.LENGTH_LONG).show();

            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }


    /**
     * Same offer as showShakingInfo, but triggered by a shake: it vibrates and opens at most one
     * dialog until a button is pressed.
     */
    public void showShakeDetect(final Context ctx, final long categoryId, final SongDataSource songDataSource) {

        // Shakes while the dialog is open return here with no second vibration and no second
        // dialog.
        if (!shake_popup_showed) {
            shake_popup_showed = true;
            String msg = ctx.getString(R.string.shake_msg);
            vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 400 ms.
            vibrator.vibrate(400);

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            // Not cancelable: the flag is cleared only in the button listeners, so closing with
            // back would leave it set and block later shake dialogs.
            builder.setTitle(ctx.getString(R.string.shake_title)).setMessage(Html.fromHtml(msg)).setCancelable(false).setNegativeButton(ctx.getString(R.string.negative_choice), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    shake_popup_showed = false;
                }
            }).setPositiveButton(ctx.getString(R.string.positive_choice), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    SongDao mySong = songDataSource.getRandomSong(categoryId);
                    ((SongTextActivity) ctx).updateActualText(mySong);
                    Toast.makeText(ctx, Html.fromHtml(ctx.getString(R.string.random_toast).replace("%song%", mySong.getNameWithPerformer())), Toast.LENGTH_LONG).show();
                    shake_popup_showed = false;
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }


    }

    /**
     * Tells the user a scanned QR code was not found. The only button finishes the host activity,
     * so ctx must be an Activity.
     */
    public void showQRnotFoundAlert(final Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        String url = "www.app-server.example";
        String text = ctx.getText(R.string.qr_code_not_found_text).toString();
        // The XsiteX placeholder in the resource text is replaced with the site host held in url.
        builder.setTitle(ctx.getText(R.string.qr_code_not_found_title))
                .setMessage(text.replace("XsiteX", url))
                .setCancelable(false)
                .setNegativeButton(R.string.negative_choice,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ((Activity) ctx).finish();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

}
