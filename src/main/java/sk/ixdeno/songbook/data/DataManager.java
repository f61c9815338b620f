/*
 * Downloads song data from the app server and reports the result, with two helpers for network
 * checks and image loading. Each download posts a server category id and a hash, streams the XML
 * reply into a fresh SongsXmlHandler through SAX, and then shows a toast built from the handler's
 * inserted and updated counts. getSongList walks a category list one AsyncTask at a time: each
 * task's onPostExecute starts the next, and the last one closes the shared ProgressDialog and
 * records the sync time. getSongListAccCategoryId fetches one category and ends a swipe refresh
 * instead. downloadFailed and the parser fields are instance state written from these tasks'
 * background threads.
 */
package sk.ixdeno.songbook.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import sk.ixdeno.songbook.ListAdapterMySheets;
import sk.ixdeno.songbook.R;
import sk.ixdeno.songbook.SongListActivity;
import sk.ixdeno.songbook.dat.handlers.SongsXmlHandler;

public class DataManager {

    private String CATEGORIES_URL = "sysmusic/android/category_list.php";
    /**
     * Path of the songs endpoint, appended to the server host and a separator to form the POST
     * URL.
     */
    private String SONGS_URL = "sysmusic/android/song_book.php";
    private String TAG = DataManager.class.getSimpleName();
    private ArrayList<String> servernames = new ArrayList<String>();

    public static ArrayList<String> countryNames = new ArrayList<String>();
    public static String[] countryNamesArray;
    public static String[] serversNamesArray;
    private Context context;

    public static int APP_ID = 1;

    private ArrayAdapter<String> countries;
    private ArrayAdapter<String> servers;

    private InputStream is;
    private SAXParserFactory spf;
    private SAXParser sp;
    private XMLReader xr;

    private HttpEntity messageEntity;
    private HttpResponse httpResponse;
    private HttpGet httpGet;

    private HTTPSClient client;

    /** Set when a category could not be downloaded, so that no sync time is recorded for it. */
    private boolean downloadFailed;

    private ProgressDialog dialog;

    /**
     * Keeps the context for this object's whole life. Every dialog, toast, resource lookup and
     * SongDataSource created here uses it, so for getSongList it must be an Activity context, as a
     * ProgressDialog needs a window.
     */
    public DataManager(Context context) {
        this.context = context;
    }


    /**
     * Downloads the category at index actualCatOngoingNumber, then calls itself with index + 1
     * from onPostExecute until the last index is done. Callers start at 0, which clears
     * downloadFailed. categories must hold at least one entry, because get(actualCatOngoingNumber)
     * runs in onPreExecute before any size check. A null hash is sent as the text "null", by
     * string concatenation.
     */
    public void getSongList(final List<CategoryDao> categories, final int actualCatOngoingNumber, final String hash){

        // The toast at the end reads its counts from the handler created by the last call in the
        // chain.
        final SongsXmlHandler songHandler = new SongsXmlHandler(context);

        new AsyncTask<String, String, String>() {

            protected void onPreExecute() {
                super.onPreExecute();
                // A chain starts at index 0, with no failed category yet.
                if (actualCatOngoingNumber == 0) {
                    downloadFailed = false;
                }

                // From index 1 on, the dialog opened for index 0 is still showing, since only the
                // last task dismisses it, so only its message changes to the next category name.
                // Example with three categories: index 0 opens the dialog, and indexes 1 and 2
                // reuse it.
                if (dialog != null && dialog.isShowing()){
                    dialog.setMessage(context.getText(R.string.song_loading_data_info) + " " + categories.get(actualCatOngoingNumber).getCatName(categories.get(actualCatOngoingNumber).getServerCategoryId(), context));
                }else {
                    // Not cancelable, so the user cannot dismiss it while the chain is still
                    // running.
                    dialog = new ProgressDialog(context);
                    dialog.setMessage(context.getText(R.string.song_loading_data_info) + " " + categories.get(actualCatOngoingNumber).getCatName(categories.get(actualCatOngoingNumber).getServerCategoryId(), context));
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }

            @Override
            protected String doInBackground(String... aurl) {
                try {

                    client = new HTTPSClient();
                    HttpPost post = new HttpPost("https://www.app-server.example"+File.separator+SONGS_URL);

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    // Form field c carries the server category id of the current entry, not its
                    // local id.
                    nameValuePairs.add(new BasicNameValuePair("c", ""+categories.get(actualCatOngoingNumber).getServerCategoryId()));
                    nameValuePairs.add(new BasicNameValuePair("hash", ""+hash));

                    // UrlEncodedFormEntity encodes the pairs as an
                    // application/x-www-form-urlencoded body.
                    post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    httpResponse = client.execute(post);


                    // A non-200 response is skipped without parsing, and counts as a failed category.
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {

                        messageEntity = httpResponse.getEntity();
                        is = messageEntity.getContent();

                        spf = SAXParserFactory.newInstance();
                        spf.setNamespaceAware(true);
                        sp = spf.newSAXParser();
                        xr = sp.getXMLReader();
                        xr.setContentHandler(songHandler);
                        // Parsing is synchronous, and the handler receives the elements as they
                        // are read, on this background thread.
                        xr.parse(new InputSource(is));

                    } else {
                        downloadFailed = true;
                    }


                } catch (Exception e) {
                    // After an exception the task still returns normally. onPostExecute then runs,
                    // so the chain moves on to the next category, and the last call reports the
                    // failure.
                    downloadFailed = true;
                    e.printStackTrace();
                }
                // onPostExecute ignores its argument and reads downloadFailed and the handler
                // instead.
                return null;
            }

            // Runs on the UI thread after doInBackground, so it can touch the dialog and show
            // toasts.
            protected void onPostExecute(String url) {




                // Example with three categories: after index 0, size - 1 is 2 and 2 > 0, so index
                // 1 starts. After index 2, 2 > 2 is false and the final branch runs. Each download
                // therefore starts only after the previous one has finished.
                if ((categories.size() - 1) > actualCatOngoingNumber){

                    //if actual category is less, then amount of all categories, then call the updating data for next category
                    getSongList(categories, actualCatOngoingNumber + 1, hash);

                    } else {
                    dialog.dismiss();

                    Resources res = context.getResources();

                    // getQuantityString picks the plural form by the count and also formats the
                    // count into the text, so 1 gets the singular wording and 5 the plural.
                    String songsAdded = res.getQuantityString(R.plurals.numberOfSongsAdded, songHandler.getInserted(), songHandler.getInserted());

                    String songsUpdated = res.getQuantityString(R.plurals.numberOfSongsUpdated, songHandler.getUpdated(), songHandler.getUpdated());


                    // A failed category is reported. Otherwise four cases: nothing changed, only
                    // added, only updated, or both, where both counts go on two lines.
                    if (downloadFailed) {
                        Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_LONG).show();
                    } else if (songHandler.getInserted() == 0 && songHandler.getUpdated() == 0) {
                        Toast.makeText(context, context.getString(R.string.data_is_actual), Toast.LENGTH_LONG).show();
                    } else {
                        if (songHandler.getInserted() > 0 && songHandler.getUpdated() == 0)
                            Toast.makeText(context, songsAdded, Toast.LENGTH_LONG).show();
                        else if (songHandler.getInserted() == 0 && songHandler.getUpdated() > 0)
                            Toast.makeText(context, songsUpdated, Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(context, songsAdded + "\n" + songsUpdated, Toast.LENGTH_LONG).show();
                    }

                    SongDataSource songDataSource = new SongDataSource(context);
                    // The sync time is recorded once, after the last category, not after each one,
                    // and not after a failed category, so the next download asks for its songs again.
                    if (!downloadFailed) {
                        songDataSource.updateLastSync();
                    }
                }

            }

        }.execute();

    }


    /**
     * Refreshes a single category. Unlike getSongList, it opens no progress dialog, clears
     * downloadFailed on every call and stops the swipe indicator when it ends.
     */
    public void getSongListAccCategoryId(final CategoryDao category, final int actualCatOngoingNumber, final String hash, final SwipeRefreshLayout mSwipeRefreshLayout, final ListAdapterMySheets adapter) {

        final SongsXmlHandler songHandler = new SongsXmlHandler(context);

        new AsyncTask<String, String, String>() {

            protected void onPreExecute() {
                super.onPreExecute();
                downloadFailed = false;
            }

            @Override
            protected String doInBackground(String... aurl) {
                try {

                    // Send data
                    URL url = new URL("https://www.app-server.example"+File.separator+SONGS_URL);
                    // Values are URL-encoded as UTF-8, and a null hash becomes the text "null"
                    // before encoding.
                    String data  = "c="+ URLEncoder.encode(""+category.getServerCategoryId(), "UTF-8");
                    data += "&hash=" + URLEncoder.encode(""+ hash, "UTF-8");

                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                    // This local SSLContext hides the context field until the end of the try
                    // block, so context here is not the Android Context.
                    SSLContext context = SSLContext.getInstance("TLS");
                    // null trust managers: the platform's default certificate validation is used
                    context.init(null, null, null);
                    conn.setSSLSocketFactory(context.getSocketFactory());
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    // The URL-encoded body is ASCII, so its byte length equals its character
                    // count. The length is fixed before the body is written, and the writer must
                    // send exactly that many bytes.
                    conn.setFixedLengthStreamingMode(data.getBytes().length);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    // Closing the writer flushes and ends the request body, which must happen
                    // before the response is read.
                    PrintWriter out = new PrintWriter(conn.getOutputStream());
                    out.print(data);
                    out.close();

                    //Get response data
                    spf = SAXParserFactory.newInstance();
                    spf.setNamespaceAware(true);

                    sp = spf.newSAXParser();
                    xr = sp.getXMLReader();
                    xr.setContentHandler(songHandler);
                    // getInputStream waits for the reply. An HTTP error status makes it throw, so
                    // that case also ends in the catch below.
                    xr.parse(new InputSource(conn.getInputStream()));

                } catch (Exception e) {
                    downloadFailed = true;
                    e.printStackTrace();
                }
                return null;
            }

            // Runs on the UI thread and stops the swipe indicator first, whatever the outcome.
            protected void onPostExecute(String url) {

                    mSwipeRefreshLayout.setRefreshing(false);

                    Resources res = context.getResources();

                    String songsAdded = res.getQuantityString(R.plurals.numberOfSongsAdded, songHandler.getInserted(), songHandler.getInserted());
                    String songsUpdated = res.getQuantityString(R.plurals.numberOfSongsUpdated, songHandler.getUpdated(), songHandler.getUpdated());

                    // Used only in the branches where songs changed, to record the sync time for
                    // this category.
                    SongDataSource songDataSource = new SongDataSource(context);

                    // No sync time is recorded when the download failed or nothing changed, so
                    // both of those branches leave the category's last sync as it was.
                    if (downloadFailed) {
                        Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_LONG).show();
                    } else if (songHandler.getInserted() == 0 && songHandler.getUpdated() == 0) {
                        Toast.makeText(context, context.getString(R.string.data_is_actual), Toast.LENGTH_LONG).show();
                    } else {
                        if (songHandler.getInserted() > 0 && songHandler.getUpdated() == 0) {
                            Toast.makeText(context, songsAdded, Toast.LENGTH_LONG).show();
                            // When songs were added, the list adapter is reloaded and the static
                            // mySheets rebuilt for this category.
                            adapter.updateDatasource(category.getServerCategoryId());
                            SongListActivity.mySheets = songDataSource.getAllSongsAccCatId(category.getServerCategoryId());

                            songDataSource.updateLastSync(category.getServerCategoryId());

                        }else if (songHandler.getInserted() == 0 && songHandler.getUpdated() > 0){

                            Toast.makeText(context, songsUpdated, Toast.LENGTH_LONG).show();
                            songDataSource.updateLastSync(category.getServerCategoryId());

                        }else{
                            // Both added and updated: the adapter is reloaded and the sync time
                            // recorded, with the two counts on separate lines.
                            Toast.makeText(context, songsAdded + "\n" + songsUpdated, Toast.LENGTH_LONG).show();
                            adapter.updateDatasource(category.getServerCategoryId());
                            songDataSource.updateLastSync(category.getServerCategoryId());
                        }

                    }
            }

        }.execute();
    }

    /**
     * Returns false when there is no active network. The null check runs first, so the two later
     * calls on getActiveNetworkInfo run only when a network exists. Each call asks the manager
     * again rather than reusing one result.
     */
    public boolean isOnline() {
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        return conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isAvailable()
                && conMgr.getActiveNetworkInfo().isConnected();
    }

    /**
     * Maps true to 1 and false to 0.
     */
    private int getIntOfBoolean(boolean booleanVal) {
        return booleanVal ? 1 : 0;
    }

    /**
     * Configures the global ImageLoader singleton, which must happen before
     * ImageLoader.getInstance() is used to display images.
     */
    public static void initImageLoader(Context context) {

        // Thread priority is NORM_PRIORITY - 2, that is 5 - 2 = 3, below normal UI work. The disk
        // cache holds 50 * 1024 * 1024 = 52,428,800 bytes under MD5-hashed file names. LIFO serves
        // the most recently requested image first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context).threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Fades an image in the first time its URI finishes loading, and shows it without animation
     * after that.
     */
    public static class AnimateFirstDisplayListener extends
            SimpleImageLoadingListener {

        /**
         * Static, so the record of shown URIs lasts for the whole process and is shared by every
         * listener instance. synchronizedList locks each single call.
         */
        public static final List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view,
                                      Bitmap loadedImage) {
            // A null bitmap leaves the view untouched.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                // Example: the first completion for a URI finds it absent, runs the 500 ms fade
                // and adds it. A later completion for the same URI finds it and skips the fade.
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
                imageView.setImageBitmap(loadedImage);
            }
        }
    }

}
