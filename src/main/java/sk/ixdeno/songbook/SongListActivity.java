/*
 * Hosts the songbook's main screen: a navigation drawer of categories and, for the selected
 * category, a fragment that lists its songs with search, pull-to-refresh and tap-to-open.
 * Selecting a drawer item loads the categories, swaps in a fragment for that category and reports
 * a screen view to Google Analytics. The activity and its fragment share state through static
 * fields: the data source, the current adapter and the visible song list. So a drawer selection
 * must run before a fragment builds its view, and a fragment must have built its adapter before
 * search text is filtered.
 */
package sk.ixdeno.songbook;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;
import java.util.List;

import sk.ixdeno.songbook.barcodescanner.BarCodeScannerActivity;
import sk.ixdeno.songbook.data.Alert;
import sk.ixdeno.songbook.data.CategoryDao;
import sk.ixdeno.songbook.data.DataManager;
import sk.ixdeno.songbook.data.SongDao;
import sk.ixdeno.songbook.data.SongDataSource;

/**
 * Main activity
 */
public class SongListActivity extends ActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    /**
     * Visible songs of the current fragment; both the fragment and the adapter's filter reassign
     * it, and item clicks index into it.
     */
    public static List<SongDao> mySheets;
    public static String SONG_ID = "songId";
    /**
     * Created once, on the first drawer selection, and reused across activity instances because it
     * is static.
     */
    public static Tracker tracker;
    /**
     * Adapter of the most recently created fragment; search text from the action bar is routed to
     * it.
     */
    static ListAdapterMySheets adapter;
    static Intent myIntent;
    /**
     * Replaced on each drawer selection; fragments read it when they build their lists, and
     * refresh and download read it for hashes and categories.
     */
    static SongDataSource songDataSource;
    private List<CategoryDao> categories;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private CharSequence mTitle;
    private Context context;
    private DataManager datamanager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        mTitle = getTitle();
        context = this;
        // Image loader initialization
        DataManager.initImageLoader(context);
        // Set up the drawer.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        // Data logic
        datamanager = new DataManager(context);

        handleIntent(getIntent());
    }

    /**
     * On navigation drawer item selected logic
     *
     * @param position position of selected element
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Categories are read again from the database on every selection, and the drawer position
        // indexes them directly, so drawer rows must follow the order getAllCategories returns.
        songDataSource = new SongDataSource(getApplicationContext());
        categories = songDataSource.getAllCategories();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Section numbers are one-based, so drawer position 0 becomes section 1; the fragment also
        // receives the category's server id and localized name.
        fragmentManager
                .beginTransaction()
                .replace(
                        R.id.container,
                        PlaceholderFragment.newInstance(position + 1,
                                categories.get(position).getServerCategoryId(),
                                categories.get(position).getCatName(
                                        categories.get(position)
                                                .getServerCategoryId(),
                                        getApplicationContext())))
                .commit();

        // Google analytics
        if (tracker == null) {
            GoogleAnalytics ga = GoogleAnalytics
                    .getInstance(getApplicationContext());
            tracker = ga.getTracker("UA-XXXXXXXX-X");

        }

        // The hit is built from raw parameters: &t marks it as an app view, and &cd carries the
        // screen name, which is Category followed by the localized category name.
        HashMap<String, String> hitParameters = new HashMap<String, String>();
        hitParameters.put("&t", "appview");
        hitParameters.put("&cd", "Category " + categories.get(position).getCatName(
                categories.get(position).getServerCategoryId(), getApplicationContext()));
        tracker.send(hitParameters);
    }

    /**
     * Called from the fragment's onAttach; the stored title is applied only later, when
     * restoreActionBar runs during menu creation.
     */
    public void onSectionAttached(String title) {
        mTitle = title;
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // While the drawer is open the menu is left to the default handling, so neither the search
        // field nor the title is set up.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.song_menu, menu);

            SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            MenuItem searchItem = menu.findItem(R.id.action_search);

            SearchView searchView = (SearchView) MenuItemCompat
                    .getActionView(searchItem);
            searchView.setSearchableInfo(manager
                    .getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(true);
            // Every keystroke filters the current fragment's adapter; returning false from both
            // callbacks keeps SearchView's default handling, so a submitted query still goes
            // through the searchable configuration.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Do nothing
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    handleTextChange(newText);
                    return false;
                }
            });

            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_settings) {
            // Downloading relies on data loaded by a drawer selection, since the confirmation
            // receives songDataSource's hash and the categories list.
            if (datamanager.isOnline()) {
                Alert alert = new Alert();
                alert.showDownloadingConfirmation(context, songDataSource.getHash(), datamanager, categories);
            } else {
                Alert alert = new Alert();
                alert.showOfflineAlert(context);
            }
        } else if (item.getItemId() == R.id.qr_code) {
            Intent intent = new Intent(context, BarCodeScannerActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handling intent data
     */
    private void handleIntent(Intent intent) {

        Intent.ACTION_SEARCH.equals(intent.getAction());
    }

    /**
     * Handle on text change
     *
     * @param text
     */
    private void handleTextChange(String text) {

        adapter.filter(text);

    }

    /**
     * Fragment for one category. Its arguments carry the section number, the server category id
     * used to query songs, and the display name handed to the activity as its title.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Category Id
         */
        private static final String ARG_CATEGORY_ID = "category_id";
        /**
         * Category name
         */
        private static final String ARG_CATEGORY_NAME = "category_name";

        /**
         * Returns a new instance of this fragment for the given section number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber,
                                                      long categoryId, String categoryName) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putLong(ARG_CATEGORY_ID, categoryId);
            args.putString(ARG_CATEGORY_NAME, categoryName);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            final View rootView = inflater.inflate(R.layout.fragment_main,
                    container, false);
            // Prepare list of songs
            ListView listview = (ListView) rootView.findViewById(R.id.list_view);
            // Removing dividers and setting an empty view means a category with no songs shows the
            // empty layout instead of a blank list.
            listview.setDivider(null);
            listview.setDividerHeight(0);
            View emptyView = rootView.findViewById(R.id.empty);
            listview.setEmptyView(emptyView);

            // Loading uses the static data source set by the activity's drawer selection; the new
            // list and adapter replace the shared static ones, so only the latest fragment
            // receives search text.
            mySheets = songDataSource.getAllSongsAccCatId(getArguments().getLong(ARG_CATEGORY_ID));
            adapter = new ListAdapterMySheets(rootView.getContext(), R.layout.list_item_my_sheets, mySheets);
            final SwipeRefreshLayout mSwipeRefreshLayout =
                    (SwipeRefreshLayout) rootView.findViewById(R.id.list_view_mainLayout);

            listview.setAdapter(adapter);

            final DataManager datamanager = new DataManager(rootView.getContext());
            // Set colors scheme on pull to refresh indicator
            mSwipeRefreshLayout.setColorSchemeResources(R.color.theme_text_color_main_text,
                    R.color.theme_text_color_light,
                    R.color.orange);
            // On list item click
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position,
                                        long arg) {

                    // The tapped position is looked up in mySheets, which filter keeps equal to
                    // the visible list, and the song's SQLite id goes to SongTextActivity under
                    // SONG_ID.
                    myIntent = new Intent(rootView.getContext(), SongTextActivity.class);
                    Bundle b = new Bundle();
                    b.putLong(SONG_ID, mySheets.get(position).getSqLiteId());
                    myIntent.putExtras(b);

                    startActivity(myIntent);
                }
            });

            // On swipe to refresh
            mSwipeRefreshLayout
                    .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // When online, the confirmation receives this category's hash and
                            // record along with the refresh layout and adapter. When offline, the
                            // spinner is stopped here, since SwipeRefreshLayout keeps spinning
                            // until refreshing is set to false.
                            if (datamanager.isOnline()) {
                                Alert alert = new Alert();
                                alert.showDownloadingConfirmation(
                                        rootView.getContext(), songDataSource.getHash(getArguments().getLong(ARG_CATEGORY_ID)),
                                        datamanager, songDataSource.getCategory(getArguments().getLong(ARG_CATEGORY_ID)),
                                        mSwipeRefreshLayout, adapter
                                );
                            } else {
                                mSwipeRefreshLayout.setRefreshing(false);
                                Alert alert = new Alert();
                                alert.showOfflineAlert(rootView.getContext());
                            }
                        }
                    });
            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            // The host must be a SongListActivity, since the cast hands it this category's name as
            // the action bar title.
            super.onAttach(activity);
            ((SongListActivity) activity).onSectionAttached(getArguments()
                    .getString(ARG_CATEGORY_NAME));
        }
    }

}
