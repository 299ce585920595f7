package com.brideno.DanceFloorGame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.brideno.SportVideosBoxingTipsandTechniques.R;

/**
 * The splash shown before DanceFloorGame's MainActivity: the launch image for a short while, then
 * MainActivity, and this screen finishes so Back does not return to it.
 */
public class LVASplashScreen extends Activity {

	static final int SPLASH_TIME_MS = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("BRIDENO", "LVASplashScreen onCreate()");

		setContentView(R.layout.activity_splash_screen);

		ImageView splashScreen = (ImageView) findViewById(R.id.splashScreen);
		splashScreen.setImageResource(R.drawable.image_launch);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.d("BRIDENO", "LVASplashScreen - starting MainActivity");
				startActivity(new Intent(LVASplashScreen.this, MainActivity.class));
				finish();
			}
		}, SPLASH_TIME_MS);
	}
}
