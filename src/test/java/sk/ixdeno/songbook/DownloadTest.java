/*
 * Robolectric tests for the full download, the per-category pull-to-refresh, song insertion and
 * thumbnail loading, run against a local SongServer. setUp starts the server, resets the database
 * to its seed and builds SongListActivity. The refresh helper picks a drawer row, pulls, confirms
 * and returns the toast. Downloads finish on other threads, so waitFor keeps idling the main
 * looper until the awaited toast or image appears. The seeded sync hash songbook-en0 changes only
 * after a successful sync, which several tests check.
 */
package sk.ixdeno.songbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import songserver.SongServer;
import sk.ixdeno.songbook.data.SongDao;
import sk.ixdeno.songbook.data.SongDataSource;

/** The downloads and thumbnails, against the song server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private SongListActivity activity;

    @Before
    public void setUp() throws Exception {
        SongServer.start();
        TestSupport.resetDatabase();
        activity = Robolectric.buildActivity(SongListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; downloads run on their own threads. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of 50 ms, about 15 seconds, each followed by an idle so posted
        // results reach the UI. The final assert fails the test if time ran out.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Taps the category at this drawer position. */
    private void pick(int position) {
        ListView drawer = (ListView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer).getView();
        // The position is also passed as the id. The click reaches the drawer's listener, which
        // closes the drawer and tells the activity.
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the category at this drawer position, pulls to refresh, confirms and waits for the toast. */
    private String refresh(int position) throws Exception {
        pick(position);
        // Cleared first, or waitFor would return at once on the toast left by an earlier download.
        ShadowToast.reset();
        TestSupport.pullToRefresh(swipe());
        TestSupport.answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The spinner must have stopped by the time the result toast is shown.
        assertFalse(swipe().isRefreshing());
        return ShadowToast.getTextOfLatestToast();
    }

    private SwipeRefreshLayout swipe() {
        return (SwipeRefreshLayout) activity.findViewById(R.id.list_view_mainLayout);
    }

    private ListView songList() {
        return (ListView) activity.findViewById(R.id.list_view);
    }

    @Test
    public void downloadStoresTheSongsOfEveryCategory() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        TestSupport.answer(DialogInterface.BUTTON_POSITIVE);
        // Taken right after confirming and before waitFor, so it is this download's own progress
        // dialog.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("3 songs added\n2 songs updated", ShadowToast.getTextOfLatestToast());
        // The message names the last category, drawer position 3.
        assertEquals("Downloading Slovak Christmas carols", shadowOf(progress).getMessage().toString());
        assertFalse(progress.isShowing());
        SongDataSource songs = new SongDataSource(activity);
        // 8 seeded songs plus the 3 added make 11; the 2 updated replace rows instead of adding
        // them.
        assertEquals(11, songs.getAllSongs().size());
        assertEquals("Horár & jeleň", songs.getSongAccSheetId(111).getSongName());
        assertTrue(songs.getSongAccSheetId(105).getText().endsWith("vracia.\nHop, hop, hop!"));
        assertNotEquals("songbook-en0", songs.getHash());
    }

    @Test
    public void pullToRefreshDownloadsTheShownCategory() throws Exception {
        pick(1);
        TestSupport.pullToRefresh(swipe());
        // Declining stops the spinner and leaves the list at the 2 seeded songs.
        TestSupport.answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(swipe().isRefreshing());
        assertEquals(2, songList().getAdapter().getCount());

        assertEquals("2 songs added", refresh(1));
        assertEquals(4, songList().getAdapter().getCount());
        // Drawer position 1 is checked here as category id 2.
        assertNotEquals("songbook-en0", new SongDataSource(activity).getHash(2));
    }

    @Test
    public void refreshToastTellsWhatChanged() throws Exception {
        assertEquals("1 song added\n1 song updated", refresh(0));
        // The added song is listed, and tapping its row opens it.
        assertEquals(3, songList().getAdapter().getCount());
        // A null view is enough. The item click starts the song screen with the row's song id in
        // SONG_ID, and -1 marks a missing extra.
        songList().performItemClick(null, 0, 0);
        long opened = shadowOf(activity).getNextStartedActivity().getLongExtra(SongListActivity.SONG_ID, -1);
        assertEquals("Summer Road", new SongDataSource(activity).getSongAccId(opened).getSongName());
        assertNotEquals("songbook-en0", new SongDataSource(activity).getHash(1));
        assertEquals("Your songs are up to date", refresh(3));
        // The first refresh of position 1 adds its songs, and the next one reports the same 2 as
        // updated.
        refresh(1);
        assertEquals("2 songs updated", refresh(1));
    }

    @Test
    public void unreachableServerIsReportedAndKeepsTheSyncTimes() throws Exception {
        // With the server down, the full download and a category refresh both end in the same
        // failure toast.
        SongServer.stop();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        TestSupport.answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String failed = "Some songs could not be downloaded. Try again later.";
        assertEquals(failed, ShadowToast.getTextOfLatestToast());

        assertEquals(failed, refresh(0));
        // The failed runs left the seeded sync hash unchanged.
        assertEquals("songbook-en0", new SongDataSource(activity).getHash());
    }

    @Test
    public void insertSongAddsNewSheetsAndUpdatesKnownOnes() {
        SongDataSource songs = new SongDataSource(activity);
        SongDao song = new SongDao();
        song.setId(120);
        song.setSongName("New |amp| old");
        song.setPerformer("");
        song.setPromoThumb("pop.png");
        song.setLink("new-and-old");
        song.setCategoryId(1);
        song.setLanguageId(1);
        song.setText("Say \"hi\"|N|again");
        // 1 means a new sheet id was inserted. The stored |N| is read back as a newline and the
        // double quotes as single ones.
        assertEquals(1, songs.insertSong(song));
        assertEquals("Say 'hi'\nagain", songs.getSongAccSheetId(120).getText());

        song.setId(101);
        // Sheet 101 already exists, so 2 means updated. The count grows only by sheet 120, to 9,
        // the name is unescaped, and the row keeps SQLite id 1.
        assertEquals(2, songs.insertSong(song));
        assertEquals(9, songs.getAllSongs().size());
        assertEquals("New & old", songs.getSongAccSheetId(101).getSongName());
        assertEquals(1, songs.getSongAccSheetId(101).getSqLiteId());
    }

    @Test
    public void thumbnailsComeFromTheImageServer() throws Exception {
        ListView list = songList();
        ImageView pop = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.icon);
        // Before any download, the seeded pop song shows the nophoto placeholder.
        assertEquals(R.drawable.nophoto, shadowOf(pop.getDrawable()).getCreatedFromResId());

        refresh(1);
        ImageView folk = (ImageView) songList().getAdapter().getView(0, null, songList()).findViewById(R.id.icon);
        // The image loads asynchronously, and the loaded bitmap must be 48 pixels wide.
        waitFor(() -> folk.getDrawable() instanceof BitmapDrawable);
        assertEquals(48, ((BitmapDrawable) folk.getDrawable()).getBitmap().getWidth());

        SongDao lost = new SongDao();
        lost.setId(130);
        lost.setPromoThumb("missing.png");
        lost.setCategoryId(2);
        lost.setLanguageId(2);
        new SongDataSource(activity).insertSong(lost);
        // A thumbnail that fails to load turns into the music_off icon in the song screen's home
        // button; open is SongTextActivityTest's helper.
        ImageView home = (ImageView) SongTextActivityTest.open(new SongDataSource(activity).getSongAccSheetId(130).getSqLiteId())
                .findViewById(android.R.id.home);
        waitFor(() -> home.getDrawable() != null);
        assertEquals(R.drawable.music_off, shadowOf(home.getDrawable()).getCreatedFromResId());
    }
}
