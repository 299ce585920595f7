/*
 * Shows one of several fragment screens inside R.id.mainLayout, chosen by a string extra on the
 * launching intent, and supplies the action bar and options menu around it. The last screen type
 * is kept in a static field, so a launch without the extra shows that screen again. The options
 * menu switches between a condensed and a full layout by orientation and width. Button-group
 * touches arrive in processButtonTouch and are passed on to the fragment tagged LearnFromChiTab.
 */
package com.brideno.DanceFloorGame;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.brideno.SportVideosBoxingTipsandTechniques.R;
import com.brideno.core.LVAButtonTouchHandler;
import com.brideno.core.LVAExtrasTab;
import com.brideno.core.LVAMusicListTab;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.LVAWebViewFragment;

/*
 * This is the screen activity to display secondary screen using fragments.
 */
public class SecondaryScreen extends Activity implements LVAButtonTouchHandler {
    /**
     * Kept from onCreateOptionsMenu so onConfigurationChanged can clear and refill it; it is null
     * until the menu has been created.
     */
    Menu menu;
    /**
     * Static, so every instance shares it for the life of the process; it stays null until an
     * intent carries the extra.
     */
    static String lastTypeOfSecondaryScreen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menu);
        LVATabUtilities.setUpBackground(this);
        LVATabUtilities.setUpActionBar(this);
        setUpActionBar();

        String typeOfSecondayScreen = getIntent().getStringExtra("com.brideno.EXTRA_TYPE_OF_SECONDAY_SCREEN");
        if(typeOfSecondayScreen == null) typeOfSecondayScreen = lastTypeOfSecondaryScreen;
        else lastTypeOfSecondaryScreen = typeOfSecondayScreen;
        // A non-null extra also overwrites the stored value, so later launches without the extra
        // reuse the newest type.
        Log.d("BRIDENO", "SecondaryScreen - Displaying " + typeOfSecondayScreen);

        // Each known type replaces the content of R.id.mainLayout with a new fragment under a
        // fixed tag, and an unknown type adds nothing; the type LVAClipsTab uses the tag ClipsTab.
        // processButtonTouch relies on these tags to find the fragment.
        if(typeOfSecondayScreen.equals("SignUpPage")) {
            LVAWebViewFragment signUpPage = new LVAWebViewFragment();
            signUpPage.setUrl("http://forms.aweber.com/form/25/1513004025.html");
            getFragmentManager().beginTransaction()
                    .replace(R.id.mainLayout, signUpPage, "SignUpPage") // tag it with "SignUpPage"
                    .commit();
        }
        else if(typeOfSecondayScreen.equals("MusicTab")) {
            // setup tab 3 - Music
            LVAMusicListTab musicListTab = new LVAMusicListTab();
            getFragmentManager().beginTransaction()
                    .replace(R.id.mainLayout, musicListTab, "MusicTab") // tag it with "MusicTab"
                    .commit();
        }
        else if(typeOfSecondayScreen.equals("LearnFromChiTab")) {
            // setup tab 4 - LearnFromChiTab
            LearnFromChiTab learnFromChiTab = new LearnFromChiTab();
            getFragmentManager().beginTransaction()
                    .replace(R.id.mainLayout, learnFromChiTab, "LearnFromChiTab") // tag it with "LearnFromChiTab"
                    .commit();
        }
        else if(typeOfSecondayScreen.equals("ExtrasTab")) {
            // setup tab 5 - Extras
            LVAExtrasTab extrasTab = new LVAExtrasTab();
            extrasTab.setShareMessage("This Dance Floor Game app is awesome!");
            extrasTab.setShareLink("https://play.google.com/store/apps/details?id=com.brideno.DanceFloorGame");
            getFragmentManager().beginTransaction()
                    .replace(R.id.mainLayout, extrasTab, "ExtrasTab") // tag it with "ExtrasTab"
                    .commit();
        }
        else if(typeOfSecondayScreen.equals("LVAClipsTab")) {
            // setup tab 1 - Clips
            LVAClipsTab clipsTab = new LVAClipsTab();
            getFragmentManager().beginTransaction()
                    .replace(R.id.mainLayout, clipsTab, "ClipsTab") // tag it with "ClipsTab"
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        // Only orientation decides here, while onConfigurationChanged also checks width.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { // if device is in portrait mode
            getMenuInflater().inflate(R.menu.narrow_menu_with_condensed_option, menu);
        }
        else { // else (i.e. if device is in landscape mode)
            getMenuInflater().inflate(R.menu.full_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) { //called when screen goes from portrait to landscape or vice-versa
        super.onConfigurationChanged(newConfig);
        // Get screen size
        int[] screenSize = LVATabUtilities.getScreenSize(this);
        int screenWidth = screenSize[0];

        Log.d("BRIDENO", "Config changed! Screenwidth - " + screenWidth);

        // Clear menu
        menu.clear();
        // Create menu with appropriate number of items
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || screenWidth < 600) {
            getMenuInflater().inflate(R.menu.narrow_menu_with_condensed_option, menu);
        }
        else {
            getMenuInflater().inflate(R.menu.full_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("BRIDENO", "SecondaryScreen onOptionsItemSelected - " + item.getItemId() + " - " + item.getTitle());
        // Clear back stack
        for(int i=0; i<getFragmentManager().getBackStackEntryCount(); i++) {
            getFragmentManager().popBackStack();
        }

        // Perform action associated with the item
        switch (item.getItemId()) {
            default: {
                // do nothing for now
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void setUpActionBar() {
        // The title is the upper-cased app name in a serif face, with characters 1–4, 7–10 and
        // 13–15 shrunk to 80%. setSpan needs the title to be at least 16 characters long or it
        // throws IndexOutOfBoundsException.
        SpannableString actionBarTitleString = new SpannableString(this.getString(R.string.app_name).toUpperCase());
        actionBarTitleString.setSpan(new TypefaceSpan("serif"), 0, actionBarTitleString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBarTitleString.setSpan(new RelativeSizeSpan((float) 0.8),  1,  5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBarTitleString.setSpan(new RelativeSizeSpan((float) 0.8),  7, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBarTitleString.setSpan(new RelativeSizeSpan((float) 0.8), 13, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // NavBarColourHEX must be a colour string Color.parseColor accepts.
        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX"))));
        getActionBar().setTitle(actionBarTitleString);

        // hide Home icon on the left corner of the action bar
        View home = findViewById(android.R.id.home);
        home.setVisibility(View.GONE);
        home.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
    }

    @Override
    public void processButtonTouch (String buttonTouched) {
        Log.d("BRIDENO", "SecondaryScreen buttonTouched() - " + buttonTouched);
        try {
            // findFragmentByTag returns null when no LearnFromChiTab is attached, and the cast
            // fails if another fragment holds that tag; both cases are caught below and the touch
            // is dropped.
            LearnFromChiTab learnFromChiTab = (LearnFromChiTab) getFragmentManager().findFragmentByTag("LearnFromChiTab");
            learnFromChiTab.processButtonTouch(buttonTouched);
        }
        catch(NullPointerException e) { // ignore exception
        }
        catch(ClassCastException e) { // ignore exception
        }
    }
}
