/*
 * Static helpers for Robolectric tests: they find views, answer the newest alert dialog, start a
 * pull-to-refresh without a gesture, play a second of frames and delete the app's database file.
 * The helpers that draw, click or refresh idle the main looper afterwards, so any work their
 * action posted has run by the time the test asserts.
 */
package sk.ixdeno.songbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import sk.ixdeno.songbook.data.MySQLiteHelper;

/** Helpers shared by the tests. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Draws the screen for a second of frames, as a device does while the drawer slides. */
    public static void drawFrames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms move the clock 960 ms, close to one second at 60 frames a second.
        for (int frame = 0; frame < 60; frame++) {
            decor.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Taps a button of the latest alert dialog. */
    public static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the given class in the tree. */
    public static <T extends View> T find(View view, Class<T> type) {
        // The search is depth-first in child order and checks a view before its children, so a
        // match at the root wins; it gives null when nothing matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Pulls the list down: the layout starts its spinner and calls the app's refresh listener. */
    public static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Calling setRefreshing(true) from code shows the spinner but does not fire the listener,
        // so the listener read from the private field is called directly.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static File databaseFile() {
        return new File(Environment.getDataDirectory(), "data/sk.ixdeno.songbook/databases/songbookdb");
    }

    /** Closes the shared handle and removes the file, so the next helper seeds it anew. */
    public static void resetDatabase() {
        File file = databaseFile();
        if (file.exists()) {
            // The helper is closed before the delete, so no open connection is left on the removed
            // file.
            new MySQLiteHelper(RuntimeEnvironment.getApplication()).close();
            file.delete();
        }
    }
}
