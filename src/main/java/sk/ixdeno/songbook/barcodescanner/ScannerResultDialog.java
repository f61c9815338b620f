/*
 * Builds and shows a popup for a scanned song: its name, performer, category, language and a
 * thumbnail fetched with Universal Image Loader into a reused list-row layout. The Dialog this
 * class extends is never shown itself; the AlertDialog built in showScannerResultDialog is what
 * the user sees. Both buttons end the scanning activity, and the positive one first opens the
 * song's text screen.
 */
package sk.ixdeno.songbook.barcodescanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;

import sk.ixdeno.songbook.R;
import sk.ixdeno.songbook.SongListActivity;
import sk.ixdeno.songbook.SongTextActivity;
import sk.ixdeno.songbook.data.CategoryDao;
import sk.ixdeno.songbook.data.DataManager;
import sk.ixdeno.songbook.data.SongDao;

public class ScannerResultDialog extends Dialog {

	private AlertDialog dialog;
	private Context context;
	private DisplayImageOptions options;
	private LayoutInflater inflater;
	private ImageView icon;
	private ProgressBar loader;
	private TextView name;
	private TextView interpret;
	private TextView category;
	private TextView language;
	private View layout;
	private TextView price;
	private TextView scoredFor;
	private int position = 0;
	private DataManager datamanager;
	
    static final String RESULT_SCANNER_VAR = "SCANRESULT";
    
	static final int RESULT_SCANNER_CODE = 21;
	
	private String scannedQrCode;
	
	public ScannerResultDialog(Context context, String scannedQrCode) {
		super(context);
		this.context = context;
		this.scannedQrCode = scannedQrCode;

		// Empty thumbnail URIs and failed loads both fall back to the launcher icon; images are
		// cached in memory and on disk, and EXIF orientation is applied.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();

		datamanager = new DataManager(context);

	}

	/**
	 * The context must be an Activity, because both button handlers cast it to finish it; song
	 * must be non-null, since its getters are called directly.
	 */
	public void showScannerResultDialog(final SongDao song){

		dialog = new AlertDialog.Builder(context)
		.setPositiveButton(context.getString(R.string.qr_code_result_pos_butt_text), new DialogInterface.OnClickListener() {
		
			public void onClick(DialogInterface dialog, int whichButton) {

				dialog.dismiss();
				Intent myIntent = new Intent(context, SongTextActivity.class);
				Bundle b = new Bundle();
				// The text screen is keyed by the local SQLite row id, not the server id used for
				// the lookup.
				b.putLong(SongListActivity.SONG_ID, song.getSqLiteId());
				myIntent.putExtras(b);
				// The scanner is finished after the new screen starts, so going back from the song
				// skips the camera.
				context.startActivity(myIntent);
				((Activity) context).finish();

			}
	
		}).setNegativeButton(context.getString(R.string.qr_code_result_neg_butt_text), new DialogInterface.OnClickListener() {
	
			// Closes the scanner without opening anything, so cancelling returns past the camera
			// screen.
			public void onClick(DialogInterface dialog, int whichButton) {
				
				((Activity) context).finish();
				dialog.dismiss();
			
			}
		
		}).create();
				
		inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the row's own root layout parameters are not applied
		// inside the dialog.
		View layout = inflater.inflate(R.layout.list_item_my_sheets, null);
				
		icon=(ImageView) layout.findViewById(R.id.icon);
		loader=(ProgressBar) layout.findViewById(R.id.loading);
		name=(TextView) layout.findViewById(R.id.name);
		interpret=(TextView) layout.findViewById(R.id.interpret);
		category=(TextView) layout.findViewById(R.id.category);
		language=(TextView) layout.findViewById(R.id.languages);
		
		language.setText(song.getLocalizedLanguage(context));
		name.setText(song.getSongName());
		
		// Performers of two characters or fewer are blanked, so "AB" shows as empty while "ABC" is
		// kept.
		if (song.getPerformer().length() > 2) {
			interpret.setText(song.getPerformer());
		} else {

			interpret.setText("");
		}
		CategoryDao categoryDao = new CategoryDao();
		// Category name is resolved from the song's category id through CategoryDao using the
		// context.
		category.setText(categoryDao.getCatName(song.getCategoryId(), context));
		
			// The URL is the host, File.separator (a slash on Android), "sysmusic/" and the
			// thumbnail name, loaded asynchronously with a state listener and a progress listener.
			ImageLoader.getInstance().displayImage("http://www.sheetmusic.example" + File.separator + "sysmusic/"+ song.getPromoThumb(), 
					icon, options, new SimpleImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							
							// While loading, the spinner replaces the icon and restarts from zero.
							loader.setProgress(0);
							loader.setVisibility(View.VISIBLE);
							icon.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							
							loader.setVisibility(View.GONE);
							icon.setVisibility(View.VISIBLE);
							// On failure the icon shows the fallback image from options with a
							// transparent background instead of the shadow.
							icon.setBackgroundResource(R.color.transparent);
						
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							
							loader.setVisibility(View.GONE);
							icon.setVisibility(View.VISIBLE);
							icon.setBackgroundResource(R.drawable.shadow);                            
						
						}
	
					},
						new ImageLoadingProgressListener() {

							@Override
							public void onProgressUpdate(String imageUri, View view, int current, int total) {
								
								// Byte counts are turned into a percentage, so 512 of 2048 gives
								// 25.
								loader.setProgress(Math.round(100.0f*current/total));
							}
		
					});

		// The view and title must be set before show() to appear in the first displayed dialog.
		dialog.setView(layout);
		dialog.setTitle(song.getSongName());
		dialog.show();
		
	}

	public String getScannedQrCode() {
	
		return scannedQrCode;
	
	}

	public void setScannedQrCode(String scannedQrCode) {
		
		this.scannedQrCode = scannedQrCode;
	
	}

}
