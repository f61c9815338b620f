/*
 * Robolectric tests of app start. The splash screen creates and seeds the SQLCipher database,
 * writes the songs file to external storage and, after its delay, opens the song list. A version 1
 * database is upgraded so that categories gain a sync date.
 */
package sk.ixdeno.songbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;

import sk.ixdeno.songbook.data.MySQLiteHelper;
import sk.ixdeno.songbook.data.SongDataSource;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Before
    public void setUp() {
        TestSupport.resetDatabase();
    }

    @Test
    public void launchSeedsTheDatabaseAndOpensTheSongList() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();

        assertTrue(TestSupport.databaseFile().exists());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "songBook/songs_en").exists());
        assertEquals(8, new SongDataSource(splash).getAllSongs().size());

        // Waits past SHOWING_TIME, then idles so that the delayed start of the song list runs.
        Thread.sleep(SplashScreen.SHOWING_TIME + 500);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SongListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void versionOneDatabaseGetsTheCategorySyncDate() {
        Context app = RuntimeEnvironment.getApplication();
        MySQLiteHelper seeded = new MySQLiteHelper(app);
        SQLiteDatabase database = seeded.getWritableDatabase();
        // Turns the seeded database back into version 1 shape, without the category sync date
        // column.
        database.execSQL("ALTER TABLE song_categories DROP COLUMN cat_sync_date");
        database.setVersion(1);
        seeded.close();

        // Reopening runs the upgrade to version 2.
        assertEquals(2, new MySQLiteHelper(app).getWritableDatabase().getVersion());
        SongDataSource songs = new SongDataSource(app);
        // The added column is empty, so the hash ends in null until updateLastSync fills it with a
        // number.
        assertEquals("songbook-ennull", songs.getHash(2));
        songs.updateLastSync(2L);
        assertTrue(songs.getHash(2).matches("songbook-en\\d+"));
    }
}
