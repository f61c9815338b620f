/*
 * Shows the songs of one category as list rows with name, performer, language, category and a
 * thumbnail fetched through Universal Image Loader, and lets the list be narrowed by typed text or
 * reloaded from the database. Two lists are kept: a full copy that filtering reads from, and a
 * visible list that rows and counts are drawn from. After every filter or reload the visible list
 * is also published to SongListActivity.mySheets, so click handlers there index the same rows the
 * user sees.
 */
package sk.ixdeno.songbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import sk.ixdeno.songbook.data.CategoryDao;
import sk.ixdeno.songbook.data.SongDao;
import sk.ixdeno.songbook.data.SongDataSource;
import sk.ixdeno.songbook.data.StringUtil;

/**
 * List Adapter class for My Sheets tab
 */
public class ListAdapterMySheets extends ArrayAdapter<SongDao> {
    /**
     * Full, unfiltered copy; filter always rebuilds the visible list from it, so repeated searches
     * never lose songs.
     */
    private List<SongDao> originalSongList = new ArrayList<SongDao>();
    /**
     * Visible list; it starts as the very list given to the constructor, so clearing it in filter
     * also empties the caller's list object.
     */
    private List<SongDao> songList;
    private LayoutInflater inflater;
    private Context context;
    private SongDataSource songDataSource;
    // Picture display options for Universal Image Loader
    private DisplayImageOptions options;

    // View holder object
    private static class ViewHolder {
        ImageView icon;
        ProgressBar loader;
        TextView name;
        TextView interpret;
        TextView language;
        TextView category;
    }

    // Constructor
    public ListAdapterMySheets(Context context, int textViewResourceId,
                               List<SongDao> songDaoList) {
        super(context, textViewResourceId, songDaoList);
        this.songList = songDaoList;
        // Copied before anything else touches the list, since filter clears the visible list in
        // place.
        originalSongList.addAll(songList);
        this.context = context;
        inflater = LayoutInflater.from(context);
        songDataSource = new SongDataSource(context);

        // Songs with no thumbnail address, or whose download fails, get the music_off drawable;
        // loaded images are cached in memory and on disk so scrolling back does not fetch them
        // again.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.music_off)
                .showImageOnFail(R.drawable.music_off)
                .cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).build();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        final ViewHolder holder;

        if (convertView != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            view = inflater.inflate(R.layout.list_item_my_sheets, parent, false);
            holder = new ViewHolder();

            assert view != null;
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.loader = (ProgressBar) view.findViewById(R.id.loading);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.interpret = (TextView) view.findViewById(R.id.interpret);
            holder.language = (TextView) view.findViewById(R.id.languages);
            holder.category = (TextView) view.findViewById(R.id.category);

            view.setTag(holder);
        }

        holder.language.setText(songList.get(position).getLocalizedLanguage(context));
        holder.name.setText(songList.get(position).getSongName());

        // Performer names of two characters or fewer are shown blank; for example, a stored
        // performer of length 2 leaves the field empty.
        if (songList.get(position).getPerformer().length() > 2) {
            holder.interpret.setText(songList.get(position).getPerformer());
        } else {
            holder.interpret.setText("");
        }

        //show category
        CategoryDao categoryDao = new CategoryDao();
        holder.category.setText(categoryDao.getCatName(songList.get(position).getCategoryId(),context));

        // Category id 1 skips the network entirely and shows the fixed nophoto drawable, also
        // hiding any spinner a recycled row may still show.
        if (songList.get(position).getCategoryId()==1) {
            holder.loader.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.nophoto));
        } else {

            // Image loader
            ImageLoader.getInstance().displayImage(
                    "http://www.songbook-images.example" + File.separator + "sysmusic/"
                            + songList.get(position).getPromoThumb(), holder.icon,
                    options, new SimpleImageLoadingListener() {
                        // The callbacks close over this row's holder: loading hides the icon
                        // behind a progress bar reset to zero, and both end states swap back, with
                        // a shadow background on success and a transparent one on failure.
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            holder.loader.setProgress(0);
                            holder.loader.setVisibility(View.VISIBLE);
                            holder.icon.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                            holder.loader.setVisibility(View.GONE);
                            holder.icon.setVisibility(View.VISIBLE);
                            holder.icon.setBackgroundResource(R.color.transparent);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            holder.loader.setVisibility(View.GONE);
                            holder.icon.setVisibility(View.VISIBLE);
                            holder.icon.setBackgroundResource(R.drawable.shadow);
                        }
                    }, new ImageLoadingProgressListener() {
                        @Override
                        public void onProgressUpdate(String imageUri, View view,
                                                     int current, int total) {
                            // Converts bytes received to a percentage; for example, 512 of 2048
                            // gives round(25.0) = 25.
                            holder.loader.setProgress(Math
                                    .round(100.0f * current / total));
                        }
                    });
        }
        return view;
    }

    @Override
    public int getCount() {
        return songList.size();
    }

    // Filter list of items by string
    public void filter(String charText) {

        // The query is lowercased with the default locale and stripped of accents and all spaces.
        // It is then matched as a substring of each song's link, lowercased with hyphens removed;
        // a query of Hey Jude becomes heyjude and matches a link of hey-jude.
        String searchText = StringUtil.removeAccents(charText.toLowerCase(Locale
                .getDefault()));

        searchText = searchText.replace(" ", "");
        songList.clear();
        // An empty query, including one made only of spaces, restores every song.
        if (searchText.length() == 0) {
            songList.addAll(originalSongList);
        } else {
            for (SongDao songDao : originalSongList) {

                if (songDao.getLink().toLowerCase(Locale.getDefault())
                        .replace("-", "").contains(searchText)) {
                    songList.add(songDao);
                }
            }
        }
        // The activity's click handler indexes mySheets, so it must point at the filtered list for
        // positions to match the displayed rows.
        SongListActivity.mySheets = songList;

        notifyDataSetChanged();
    }

    /**
     * Reloads the songs of the given category, refills the backup and replaces the visible list.
     * getView and getCount read that new list, and mySheets is updated for the same reason as in
     * filter.
     */
    public void updateDatasource(long currentCategory) {
        List<SongDao> songsList = songDataSource.getAllSongsAccCatId(currentCategory);
        originalSongList.clear();
        songList = songsList;
        originalSongList.addAll(songsList);
        SongListActivity.mySheets = songList;
        notifyDataSetChanged();
    }
}
