/*
 * Shows one song's text in a resizable, editable view, chosen by the id passed in the starting
 * intent under SongListActivity.SONG_ID. onCreate reads the song through SongDataSource, decodes
 * its stored markers, and sets the title, text size and action bar icon. It also builds a shake
 * detector whose listener is registered in onResume and removed in onPause. The options menu
 * switches between reading and edit mode by toggling item visibility, and saving changed text goes
 * through Alert. updateActualText swaps in another song by repeating the display setup, and each
 * song shown sends a Google Analytics screen-view hit.
 */
package sk.ixdeno.songbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import sk.ixdeno.songbook.dat.handlers.ShakeDetector;
import sk.ixdeno.songbook.data.Alert;
import sk.ixdeno.songbook.data.CategoryDao;
import sk.ixdeno.songbook.data.SongDao;
import sk.ixdeno.songbook.data.SongDataSource;

public class SongTextActivity extends ActionBarActivity {

	private TextView actualSongTextView;
	private TextView addTextView;
	private ImageView hideAddImg;
	private View shadowView;
	private SongDao actualSong;
	private List<CategoryDao> categories;
	private SongDataSource songDataSource;
	/**
	 * Current text size in scaled pixels; the size menu items step it by one, and updateActualText
	 * recomputes it from the dimension resource.
	 */
	private float actualTextSize;
	private ActionBar actionBar;
	private ImageView homeIcon;
	private DisplayImageOptions options;
	private Context context;
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private ShakeDetector mShakeDetector;
	private NavigationDrawerFragment mNavigationDrawerFragment;
	/**
	 * Set by onSectionAttached and applied as the action bar title by restoreActionBar.
	 */
	private CharSequence mTitle;
	private EditText songEditText;
	/**
	 * Decoded text of the current song; cancelling an edit puts this back into the edit box.
	 */
	private String actualText = "";
	/**
	 * Captured in onCreateOptionsMenu; the item handlers use it to show and hide items, so they
	 * rely on the menu having been created first.
	 */
	private Menu menu;

	private Tracker tracker;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.actual_song);

		context = this;
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		Bundle extras = getIntent().getExtras();

		long songId = extras.getLong(SongListActivity.SONG_ID);

		songDataSource = new SongDataSource(this);

		actualSong = songDataSource.getSongAccId(songId);

		// Get tracker.
		tracker = GoogleAnalytics.getInstance(this).getTracker("UA-XXXXXXXX-X");
		HashMap<String, String> hitParameters = new HashMap<String, String>();
		hitParameters.put(Fields.HIT_TYPE, "appview");
		hitParameters.put(Fields.SCREEN_NAME, "Song detail -> " + actualSong.getNameWithPerformer());
		tracker.send(hitParameters);

		actualSongTextView = (TextView) findViewById(R.id.song_text);
		addTextView = (TextView) findViewById(R.id.song_add);
		hideAddImg = (ImageView) findViewById(R.id.hide_add);
		shadowView = findViewById(R.id.shadow_view);

		actionBar.setTitle(actualSong.getSongName());

		songEditText = (EditText) findViewById(R.id.song_edit_text);

		actualTextSize = getResources().getDimension(R.dimen.text_size_level_18);

		homeIcon = (ImageView) findViewById(android.R.id.home);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// getDimension returns pixels, and the cast truncates before dividing by scaledDensity,
		// giving a value for setTextSize, which reads sp; e.g. 37.5 px becomes 37, and 37 / 2.0
		// gives 18.5.
		actualTextSize = (int) actualTextSize / dm.scaledDensity;

		// Stored text encodes an apostrophe, a double quote and an ampersand as markers; these are
		// turned back into the characters before display.
		actualText = actualSong.getText().replace("|A|", "'").replace("|A2|", "\"").replace("|AMP|", "&");

		// The song's link is appended to the site address and substituted for |LINK| in the string
		// resource, which is rendered as HTML; the movement method below makes that link
		// clickable.
		addTextView.setText(Html.fromHtml(getResources().getString(R.string.song_add).replace("|LINK|", "https://www.songsite.example/" + actualSong.getLink())));
		addTextView.setMovementMethod(LinkMovementMethod.getInstance());

		actualSongTextView.setText(actualText);
		actualSongTextView.setTextSize(actualTextSize);
		// The edit box starts with the same text, so the comparison on save finds no change until
		// the user edits it.
		songEditText.setText(actualText);

		// ShakeDetector initialization
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mShakeDetector = new ShakeDetector(new ShakeDetector.OnShakeListener() {

			@Override
			public void onShake() {
				// On a shake, Alert gets the song's category and the data source to show its
				// dialog.
				new Alert().showShakeDetect(context, actualSong.getCategoryId(), songDataSource);

				HashMap<String, String> hitParameters = new HashMap<String, String>();
				hitParameters.put(Fields.HIT_TYPE, "appview");
				hitParameters.put(Fields.SCREEN_NAME, "Song detail shake detect");
				tracker.send(hitParameters);
			}
		});

		hideAddImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addTextView.setVisibility(View.GONE);
				hideAddImg.setVisibility(View.GONE);
				shadowView.setVisibility(View.GONE);
			}
		});

		// Static flag on Alert, reset each time this screen is created.
		Alert.shake_popup_showed = false;

		// Missing or failed thumbnails fall back to the music_off drawable; loaded images are
		// cached in memory and on disk.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.music_off).showImageOnFail(R.drawable.music_off).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();

		// Category 1 gets the fixed nophoto icon instead of a downloaded thumbnail.
		if (actualSong.getCategoryId() != 1L) {
			loadActionBarIcon();
		} else {
			actionBar.setIcon(R.drawable.nophoto);
		}
	}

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
		this.menu = menu;
		getMenuInflater().inflate(R.menu.song_text_menu, menu);
		super.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Setting the font size
		
		if (id == R.id.action_increace_text) {
			// Each press changes the size by one sp, with no lower or upper bound.
			actualSongTextView.setTextSize(++actualTextSize);
		} else if (id == R.id.action_decrease_text) {
			actualSongTextView.setTextSize(--actualTextSize);
		} else if (id == R.id.action_edit_text){
			// Enters edit mode: the edit box replaces the text view, and only save and cancel stay
			// visible in the menu.
			songEditText.setVisibility(View.VISIBLE);
			actualSongTextView.setVisibility(View.GONE);
			menu.findItem(R.id.action_increace_text).setVisible(false);
			menu.findItem(R.id.action_decrease_text).setVisible(false);
			menu.findItem(R.id.action_edit_text).setVisible(false);
			menu.findItem(R.id.action_random_text).setVisible(false);

			menu.findItem(R.id.action_save_text).setVisible(true);
			menu.findItem(R.id.action_cancel).setVisible(true);			
		} else if (id == R.id.action_save_text){
			hideSoftKeyboard();
			menu.findItem(R.id.action_increace_text).setVisible(true);
			menu.findItem(R.id.action_decrease_text).setVisible(true);
			menu.findItem(R.id.action_edit_text).setVisible(true);
			menu.findItem(R.id.action_random_text).setVisible(true);
			menu.findItem(R.id.action_save_text).setVisible(false);
			menu.findItem(R.id.action_cancel).setVisible(false);
			
			// Only changed text goes to Alert's save confirmation, which receives both views;
			// unchanged text just returns to the reading view.
			if (!songEditText.getText().toString().equals(actualSongTextView.getText().toString())) {
				new Alert().showSaveConfirmation(context, actualSong.getId(), songDataSource, songEditText.getText().toString(), actualSongTextView, songEditText);
			} else {
				songEditText.setVisibility(View.GONE);
				actualSongTextView.setVisibility(View.VISIBLE);
			}
			
		} else if (id == android.R.id.home) {
			onBackPressed();
		} else if (id == R.id.action_cancel){
			// Cancel discards edits by restoring the edit box from actualText and restores the
			// reading-mode menu.
			hideSoftKeyboard();
			songEditText.setVisibility(View.GONE);
			actualSongTextView.setVisibility(View.VISIBLE);
			songEditText.setText(actualText);
			
			menu.findItem(R.id.action_increace_text).setVisible(true);
			menu.findItem(R.id.action_decrease_text).setVisible(true);
			menu.findItem(R.id.action_edit_text).setVisible(true);
			menu.findItem(R.id.action_random_text).setVisible(true);
			menu.findItem(R.id.action_save_text).setVisible(false);
			menu.findItem(R.id.action_cancel).setVisible(false);

		} else if (id == R.id.action_random_text) {
			// Resets the menu to reading mode before Alert shows its info for the current
			// category.
			menu.findItem(R.id.action_increace_text).setVisible(true);
			menu.findItem(R.id.action_decrease_text).setVisible(true);
			menu.findItem(R.id.action_edit_text).setVisible(true);
			menu.findItem(R.id.action_random_text).setVisible(true);
			menu.findItem(R.id.action_save_text).setVisible(false);
			menu.findItem(R.id.action_cancel).setVisible(false);
			
			new Alert().showShakingInfo(context, actualSong.getCategoryId(), songDataSource);
		}

		// Every branch falls through to the superclass result, whether or not the item was handled
		// here.
		return super.onOptionsItemSelected(item);
	}

	private void hideSoftKeyboard() {
		
		    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(songEditText.getWindowToken(), 0);
		
	}

	public SongDao getActualSong() {
		return actualSong;
	}

	public void setActualSong(SongDao actualSong) {
		this.actualSong = actualSong;
	}

	/**
	 * Repeats onCreate's display setup for another song, so any size the user chose is reset to
	 * the default.
	 */
	public void updateActualText(SongDao song) {
		actualSong = song;
		actionBar.setTitle(actualSong.getSongName());
		songEditText =(EditText) findViewById(R.id.song_edit_text);
		actualTextSize = getResources().getDimension(R.dimen.text_size_level_18);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		actualTextSize = (int) actualTextSize / dm.scaledDensity;

		actualText = actualSong.getText().replace("|A|", "'").replace("|A2|", "\"").replace("|AMP|", "&");

		actualSongTextView.setText(actualText);
		actualSongTextView.setTextSize(actualTextSize);
		songEditText.setText(actualText);

		if (actualSong.getCategoryId() != 1L) {
			loadActionBarIcon();
		} else {
			actionBar.setIcon(R.drawable.nophoto);
		}

		HashMap<String, String> hitParameters = new HashMap<String, String>();
		hitParameters.put(Fields.HIT_TYPE, "appview");
		hitParameters.put(Fields.SCREEN_NAME, "Song detail random text -> " + actualSong.getNameWithPerformer());
		tracker.send(hitParameters);

	}

	private void loadActionBarIcon() {
		// The address joins the site host, File.separator ("/" on Android), the sysmusic path and
		// the song's promo thumb; the image is drawn into the home view.
		ImageLoader.getInstance().displayImage("http://www.songsite.example" + File.separator + "sysmusic/" + actualSong.getPromoThumb(), homeIcon, options,
				new SimpleImageLoadingListener() {

					// The action bar icon shows nophoto while loading starts and again if loading
					// fails; completion and progress do nothing here.
					public void onLoadingStarted(String imageUri, View view) {
						actionBar.setIcon(R.drawable.nophoto);
					};

					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						actionBar.setIcon(R.drawable.nophoto);
					}

					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					};
				}, new ImageLoadingProgressListener() {

					public void onProgressUpdate(String imageUri, View view, int current, int total) {

					};
				});
	}

	protected void onResume() {
		super.onResume();
		// Registered on resume and removed on pause, so shakes are detected only while this screen
		// is in the foreground.
		mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
	}

	protected void onPause() {
		// Unregister the shake listener while paused
		mSensorManager.unregisterListener(mShakeDetector);
		super.onPause();
	}
}
