/*
 * Builds the drawer's category list and turns taps on it into category choices for the hosting
 * activity. onAttach stores the activity as the receiver of choices, onCreateView fills a ListView
 * from the data source, and setUp hands over the DrawerLayout and the drawer's own view, then
 * picks row 0 at once. Every choice goes through selectItem, which closes the drawer before
 * reporting the position, so setUp must run before the first tap.
 */
package sk.ixdeno.songbook;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import sk.ixdeno.songbook.data.SongDataSource;

/**
 * The navigation drawer: it lists the song categories and reports the picked one to the activity.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the activity that holds the drawer.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * The hosting activity, set in onAttach; selectItem passes it the tapped row's position.
     */
    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    /**
     * The drawer's view, found by id in setUp; closeDrawer and isDrawerOpen name the drawer by
     * this view.
     */
    private View mFragmentContainerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The categories in the order of SongDataSource.getAllCategories, as the activity indexes them.
        ListView drawerListView = new ListView(getActivity());
        drawerListView.setBackgroundColor(Color.WHITE);
        drawerListView.setAdapter(new ListAdapterMainMenu(getActivity(), R.layout.navigation_menu,
                new SongDataSource(getActivity()).getAllCategories()));
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return drawerListView;
    }

    /**
     * Attaches the drawer to its layout and shows the first category.
     *
     * @param fragmentId   id of this fragment in the activity's layout
     * @param drawerLayout the layout that holds the drawer
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        // The activity's menu depends on whether the drawer is open.
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                getActivity().supportInvalidateOptionsMenu();
            }
        });
        // Shows the first category at once, so the activity has a list before any tap. This also
        // closes the drawer and calls the activity, which needs onAttach to have run.
        selectItem(0);
    }

    public boolean isDrawerOpen() {
        // False before setUp, while mDrawerLayout is still null.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    private void selectItem(int position) {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
        mCallbacks.onNavigationDrawerItemSelected(position);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the activity does not implement
        // NavigationDrawerCallbacks, so a wrong host fails on attach rather than on the first tap.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }
}
