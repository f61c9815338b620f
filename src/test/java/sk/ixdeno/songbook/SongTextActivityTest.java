/*
 * Robolectric tests of the song screen: showing a song with its escapes undone, text size steps,
 * editing and saving, and random songs offered by menu or by shaking. setUp resets the database
 * and initialises the image loader, which the song screen needs. open builds the screen for a
 * SQLite song id and idles the main looper, and DownloadTest uses it too. Stored texts keep the
 * |A| and |AMP| escapes, so tests compare the shown text with MORNING_LIGHT and the stored text
 * with its escaped form.
 */
package sk.ixdeno.songbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import sk.ixdeno.songbook.data.DataManager;
import sk.ixdeno.songbook.data.SongDataSource;

@RunWith(RobolectricTestRunner.class)
public class SongTextActivityTest {

    /** The seed's first song: category 1, its text stored with the |A| and |AMP| escapes. */
    private static final String MORNING_LIGHT =
            "I'll wake up with the morning light,\nsing with you until the night.\nSun & rain, we'll be fine.";

    @Before
    public void setUp() {
        TestSupport.resetDatabase();
        // The song list sets the image loader up before any song is opened.
        DataManager.initImageLoader(RuntimeEnvironment.getApplication());
    }

    static SongTextActivity open(long songId) {
        // The song's SQLite row id goes in the same SONG_ID extra that the list screen sets.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongTextActivity.class)
                .putExtra(SongListActivity.SONG_ID, songId);
        SongTextActivity activity = Robolectric.buildActivity(SongTextActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(SongTextActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Menu menu(SongTextActivity activity) {
        return TestSupport.find(activity.getWindow().getDecorView(), Toolbar.class).getMenu();
    }

    @Test
    public void songScreenShowsTheUnescapedTextAndTheBanner() {
        SongTextActivity activity = open(1);

        assertEquals("Morning Light", activity.getSupportActionBar().getTitle());
        assertEquals(MORNING_LIGHT, text(activity, R.id.song_text));
        assertEquals("Chords and sheet music: https://www.songsite.example/morning-light", text(activity, R.id.song_add));

        // Hiding the banner also hides its button and its shadow.
        activity.findViewById(R.id.hide_add).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.song_add).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.hide_add).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.shadow_view).getVisibility());
    }

    @Test
    public void textGrowsAndShrinksByOneUnitATap() {
        SongTextActivity activity = open(1);
        TextView songText = (TextView) activity.findViewById(R.id.song_text);
        // Sizes are set in sp, and scaledDensity turns them into the pixels that getTextSize
        // returns, so 18 sp is 18 × scale.
        float scale = activity.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(18 * scale, songText.getTextSize(), 0.01);

        shadowOf(activity).clickMenuItem(R.id.action_increace_text);
        shadowOf(activity).clickMenuItem(R.id.action_increace_text);
        // Two taps up from 18 give 20 and one tap down gives 19, so each tap moves one sp.
        assertEquals(20 * scale, songText.getTextSize(), 0.01);
        shadowOf(activity).clickMenuItem(R.id.action_decrease_text);
        assertEquals(19 * scale, songText.getTextSize(), 0.01);
    }

    @Test
    public void savingAnEditStoresItEscapedAndShowsIt() {
        SongTextActivity activity = open(1);
        EditText editor = (EditText) activity.findViewById(R.id.song_edit_text);
        Menu menu = menu(activity);

        shadowOf(activity).clickMenuItem(R.id.action_edit_text);
        assertEquals(View.VISIBLE, editor.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.song_text).getVisibility());
        // While editing, only save and cancel stay visible in the toolbar menu.
        for (int id : new int[] {R.id.action_increace_text, R.id.action_decrease_text, R.id.action_edit_text, R.id.action_random_text}) {
            assertFalse(menu.findItem(id).isVisible());
        }
        assertTrue(menu.findItem(R.id.action_save_text).isVisible());
        assertTrue(menu.findItem(R.id.action_cancel).isVisible());

        editor.setText("Don't stop & \"sing\"");
        shadowOf(activity).clickMenuItem(R.id.action_save_text);
        TestSupport.answer(DialogInterface.BUTTON_POSITIVE);

        // Both kinds of quote are stored as |A| and the ampersand as |AMP|, while the screen keeps
        // what was typed.
        assertEquals("Don|A|t stop |AMP| |A|sing|A|", new SongDataSource(activity).getSongAccId(1).getText());
        assertEquals("Don't stop & \"sing\"", text(activity, R.id.song_text));
        assertEquals(View.GONE, editor.getVisibility());
        assertEquals("The text was saved", ShadowToast.getTextOfLatestToast());
        assertFalse(menu.findItem(R.id.action_save_text).isVisible());
        // The song screen undoes the escapes when the song is opened again.
        assertEquals("Don't stop & 'sing'", text(open(1), R.id.song_text));
    }

    @Test
    public void declinedUnchangedAndCancelledEditsKeepTheSong() {
        SongTextActivity activity = open(1);
        EditText editor = (EditText) activity.findViewById(R.id.song_edit_text);

        // No in the save dialog restores the shown text and stores nothing.
        shadowOf(activity).clickMenuItem(R.id.action_edit_text);
        editor.setText("changed");
        shadowOf(activity).clickMenuItem(R.id.action_save_text);
        TestSupport.answer(DialogInterface.BUTTON_NEGATIVE);
        // Declining puts the editor back to the shown song text, leaves edit mode and stores
        // nothing.
        assertEquals(MORNING_LIGHT, editor.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.song_text).getVisibility());

        // Saving unchanged text asks nothing and just leaves edit mode.
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(activity).clickMenuItem(R.id.action_edit_text);
        shadowOf(activity).clickMenuItem(R.id.action_save_text);
        // No new dialog was shown; the latest is still the one answered above.
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, editor.getVisibility());

        // Cancel restores the song's text, unescaped.
        shadowOf(activity).clickMenuItem(R.id.action_edit_text);
        editor.setText("changed");
        shadowOf(activity).clickMenuItem(R.id.action_cancel);
        assertEquals(MORNING_LIGHT, editor.getText().toString());
        assertEquals(View.GONE, editor.getVisibility());
        // The stored text is still the escaped original after the decline, the unchanged save and
        // the cancel.
        assertTrue(new SongDataSource(activity).getSongAccId(1).getText().startsWith("I|A|ll wake up"));
    }

    @Test
    public void randomSongByMenuComesFromTheSameCategory() {
        // Song 3 is in category 2, as the check below relies on.
        SongTextActivity activity = open(3);

        shadowOf(activity).clickMenuItem(R.id.action_random_text);
        assertEquals("Random song", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Yes loads a random song and shows its name in the title and in a toast.
        TestSupport.answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals(2, activity.getActualSong().getCategoryId());
        String name = activity.getActualSong().getSongName();
        assertEquals(name, activity.getSupportActionBar().getTitle());
        assertEquals("Now playing: " + name, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shakingVibratesAndOffersOneRandomSongAtATime() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is added before the screen opens, so the screen finds an accelerometer for
        // its shake listener.
        shadowOf(sensors).addSensor(accelerometer);
        SongTextActivity activity = open(5);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();

        // Lying still is no shake.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                new float[] {0, 0, SensorManager.GRAVITY_EARTH}).setTimestamp(0).build());
        // Gravity alone measures 1 g, under the 2.7 g threshold, so no dialog opens.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                new float[] {30, 12, 9}).setTimestamp(1000000000L).build());
        // {30, 12, 9} measures about 3.42 g, and a second has passed since the start value, so the
        // detector fires; the screen then vibrates for 400 ms and asks.
        AlertDialog shake = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, shake);
        assertEquals("Shake detected", shadowOf(shake).getTitle());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Vibrator.class);
        assertEquals(400, shadowOf(vibrator).getMilliseconds());

        // A second shake while the dialog is open opens no other.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                new float[] {30, 12, 9}).setTimestamp(3000000000L).build());
        // Two seconds later the detector fires again, past its half-second slop, yet the screen
        // opens no second dialog while the first is showing.
        assertSame(shake, ShadowAlertDialog.getLatestAlertDialog());

        TestSupport.answer(DialogInterface.BUTTON_POSITIVE);
        // Song 5 is in category 3, so the random pick must be in it too.
        assertEquals(3, activity.getActualSong().getCategoryId());
        assertEquals("Now playing: " + activity.getActualSong().getSongName(), ShadowToast.getTextOfLatestToast());
    }
}
