/*
 * Gates entry to the splash screen behind a password read from the app properties. onCreate either
 * forwards straight to the splash screen on a cleared task, or shows a login panel. Only the
 * login-panel path sets up the views and password that verifyPassword and setPositionAndSize read.
 * A correct entry opens the splash screen and stores passwordUnlocked as "true" in the default
 * shared preferences.
 */
package com.brideno.DanceFloorGame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.SportVideosBoxingTipsandTechniques.R;
import com.brideno.core.LVATabUtilities;

public class LVAPasswordScreen extends Activity {

	TextView label;
	String labelText;
	EditText textField;
	Button button;
	private double labelTopMargin;
	String password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d("BRIDENO", "Calling activity - " + getCallingActivity());
		// With no Password property, or when the passwordUnlocked check passes, no layout is set
		// and the splash screen starts as the root of a fresh task.
		if (LVATabUtilities.getAppProperty("Password") == null ||
				PreferenceManager.getDefaultSharedPreferences(
						LVAPasswordScreen.this).getString("passwordUnlocked", "passwordNotEntered") != "passwordNotEntered") {
			Intent myIntent = new Intent(LVAPasswordScreen.this, LVASplashScreen.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(myIntent);
		} else {
		
		setContentView(R.layout.activity_password_screen);
		
		label = (TextView) findViewById(R.id.textView1);
		
		textField = (EditText) findViewById(R.id.editText1);
		
		button = (Button) findViewById(R.id.button1);
		
		labelTopMargin = 0.33; // 1/3rd down.
		labelText = "Please enter your password";

		// Read only on this branch, so verifyPassword depends on onCreate having shown the login
		// panel.
		password = LVATabUtilities.getAppProperty("Password");
		
		// Must come after the fields above are set, since it uses label, labelText and
		// labelTopMargin.
		setPositionAndSize();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	public void verifyPassword(View v) {
		// Exact, case-sensitive match against the stored password; on a mismatch the dialog's OK
		// button clears the field for another try.
		if (textField.getText().toString().equals(password)) {
			Intent myIntent = new Intent(LVAPasswordScreen.this, LVASplashScreen.class);
			startActivity(myIntent);
			PreferenceManager.getDefaultSharedPreferences(LVAPasswordScreen.this).edit()
				.putString("passwordUnlocked", "true").apply();
		} else {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LVAPasswordScreen.this)
			.setTitle("Sorry, wrong password")
			.setMessage("Please try again")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					textField.setText("");
				}
			});
			
			alertDialogBuilder.show();
		}
	}
	
	@SuppressLint("NewApi")
	public void setPositionAndSize() {
		
		// Find the dimensions of the screen to place the login panel.
		int[] screen_size = LVATabUtilities.getScreenSize(this);
		int screen_x = screen_size[0];
		int screen_y = screen_size[1];
		
		LinearLayout loginPanel = (LinearLayout) findViewById(R.id.loginPanel);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) loginPanel.getLayoutParams();
		// Fraction of the screen height as pixels, rounded: on a 1920-pixel-tall screen 0.33 ×
		// 1920 = 633.6, giving a top margin of 634. The cast on the line above needs the panel's
		// parent to be a RelativeLayout.
		params.topMargin = (int) Math.round(labelTopMargin * (double) screen_y);
		loginPanel.setLayoutParams(params);
		
		label.setTextColor(Color.parseColor("#FFFFFF"));
		label.setText(labelText);
	}

}
