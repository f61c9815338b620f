package sk.ixdeno.songbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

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

        Thread.sleep(SplashScreen.SHOWING_TIME + 500);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SongListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
