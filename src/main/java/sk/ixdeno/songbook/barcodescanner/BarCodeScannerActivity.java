/*
 * Scans a code, turns its text into a sheet id with StringUtil, and if the id passes a
 * divisibility test, looks up the matching song through SongDataSource and shows it in a
 * ScannerResultDialog; otherwise it shows a not-found alert. The capture screen itself comes from
 * the ZXing CaptureActivity base class, which calls handleDecode once a code is read.
 */
package sk.ixdeno.songbook.barcodescanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;

import sk.ixdeno.songbook.R;
import sk.ixdeno.songbook.data.Alert;
import sk.ixdeno.songbook.data.DataManager;
import sk.ixdeno.songbook.data.SongDao;
import sk.ixdeno.songbook.data.SongDataSource;
import sk.ixdeno.songbook.data.StringUtil;

public class BarCodeScannerActivity extends CaptureActivity{
    
	private TextView upperText;
	private Context context;
	private DataManager datamanager;
	 
	private final String LOG_TAG = this.getClass().getName();
	
	/** Called when the activity is first created. */
      @Override
      public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);

          setContentView(R.layout.qr_code_scanner);
          
          this.context = this;
          datamanager = new DataManager(context);
          
          upperText = (TextView) findViewById(R.id.qrCodeScaningUpperText);
          upperText.setText(Html.fromHtml(context.getString(R.string.qr_code_upper_text_instruction).replace("|SERVER|", "<b><i>"+"www.sheetmusic.example".replace("www.", "")+"</i></b>")));
          
      }
      
    @Override
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
    	
    	// The full decoded text is passed on, so any code content, not only a link, reaches this
    	// parser.
    	int sheetId = new StringUtil().getSheetIdFromUrl(rawResult.getText(), context);
    	
    	// Only a positive multiple of 31 is accepted, and the server id is the quotient: 93 gives
    	// song 3, while 0, negatives or 94 fall through to the alert.
    	if(sheetId > 0 && sheetId%31 == 0){
    		
            ScannerResultDialog scannerResultDialog = new ScannerResultDialog(this.context, rawResult.getText());
            SongDataSource songDataSource = new SongDataSource(context);
            SongDao actualSong = songDataSource.getSongAccServerId(sheetId/31);

            scannerResultDialog.showScannerResultDialog(actualSong);

    	}else{
    		new Alert().showQRnotFoundAlert(context);	
        }
    	
    }
    
    @Override
    public void onBackPressed() {
    	// Finishes the activity outright instead of taking the base class's back handling.
    	this.finish();
    }

 }
