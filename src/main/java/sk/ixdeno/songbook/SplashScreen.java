/*
 * Shows the splash layout and copies the database through MySQLiteHelper, then after SHOWING_TIME
 * opens SongListActivity and finishes itself.
 */
package sk.ixdeno.songbook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

import sk.ixdeno.songbook.data.MySQLiteHelper;

public class SplashScreen extends Activity {

	/**
	 * Delay in milliseconds before the song list opens.
	 */
	public final static long SHOWING_TIME = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		MySQLiteHelper mySQLiteHelper = new MySQLiteHelper(this);
		mySQLiteHelper.copyDbToSdCard();

		// The Timer runs its task once, on its own background thread.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				startActivity(new Intent(SplashScreen.this, SongListActivity.class));
				finish();
				// The only task has run, so the timer's thread can end.
				timer.cancel();
			}
		}, SHOWING_TIME);
	}

}
