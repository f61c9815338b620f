/*
 * Robolectric tests of the song list screen: the drawer's category rows and what tapping one
 * shows, searching the listed songs, and the offline alert. Each test starts from the seeded
 * database with Pop songs listed. rowText renders one adapter row without attaching it, to read a
 * text field.
 */
package sk.ixdeno.songbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SongListActivityTest {

    private SongListActivity activity;

    @Before
    public void setUp() {
        TestSupport.resetDatabase();
        activity = Robolectric.buildActivity(SongListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView songList() {
        return (ListView) activity.findViewById(R.id.list_view);
    }

    private String rowText(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerPicksTheCategoryThatIsListed() {
        ListView drawer = (ListView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer).getView();
        // The seed has four categories, and the drawer lists them in data source order.
        assertEquals(4, drawer.getAdapter().getCount());
        assertEquals("Slovak Christmas carols", rowText(drawer, 3, R.id.cat_name));
        // Row 0's view is passed back as the convert view for row 2, so this checks that the
        // adapter rewrites reused rows instead of keeping row 0's text.
        View recycled = drawer.getAdapter().getView(2, drawer.getAdapter().getView(0, null, drawer), drawer);
        assertEquals("Slovak children's songs", ((TextView) recycled.findViewById(R.id.cat_name)).getText().toString());
        assertEquals("Pop songs", activity.getSupportActionBar().getTitle());
        assertEquals(2, songList().getAdapter().getCount());

        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawerLayout.openDrawer(GravityCompat.START);
        // Frames are drawn so that the open and close animations settle before isDrawerOpen is
        // checked.
        TestSupport.drawFrames(activity);
        // Cleared so that log entry 0 is the one this tap writes under the Tracker tag.
        ShadowLog.clear();
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        TestSupport.drawFrames(activity);

        assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));
        assertEquals("Slovak folk songs", activity.getSupportActionBar().getTitle());
        ListView songs = songList();
        assertEquals(2, songs.getAdapter().getCount());
        // The folk row keeps its accents, and it shows language and category names, not ids.
        assertEquals("Tichá dolina", rowText(songs, 0, R.id.name));
        assertEquals("Slovak", rowText(songs, 0, R.id.languages));
        assertEquals("Slovak folk songs", rowText(songs, 0, R.id.category));
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("Category Slovak folk songs"));
    }

    @Test
    public void searchMatchesLinksIgnoringAccentsSpacesAndDashes() {
        Toolbar toolbar = TestSupport.find(activity.getWindow().getDecorView(), Toolbar.class);
        MenuItem searchItem = toolbar.getMenu().findItem(R.id.action_search);
        searchItem.expandActionView();
        SearchView search = (SearchView) MenuItemCompat.getActionView(searchItem);

        // The query's accent is ignored, so Mórning Li matches Morning Light.
        search.setQuery("Mórning Li", false);
        assertEquals(1, songList().getAdapter().getCount());
        assertEquals("Morning Light", rowText(songList(), 0, R.id.name));
        // The query has no space, yet it still finds Paper Boats.
        search.setQuery("paperboats", false);
        assertEquals("Paper Boats", rowText(songList(), 0, R.id.name));
        search.setQuery("dolina", false);
        // Nothing matches while Pop songs is listed, although a folk song is named Tichá dolina.
        assertEquals(0, songList().getAdapter().getCount());

        search.setQuery("", false);
        // An empty query brings back the whole listed category.
        assertEquals(2, songList().getAdapter().getCount());
    }

    @Test
    public void offlineDownloadAndRefreshShowTheOfflineAlert() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the activity treats the phone as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You are offline", shadowOf(offline).getTitle());

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.list_view_mainLayout);
        TestSupport.pullToRefresh(swipe);
        // The pull is stopped at once instead of waiting on a download.
        assertFalse(swipe.isRefreshing());
        // The pull opens a new offline alert of its own rather than reusing the first one.
        assertNotSame(offline, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("You are offline", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
