/*
 * Builds, entirely in code, a fragment screen with a header, a five-button LVAButtonGroup and a
 * row of social-media buttons. Every size comes from the screen dimensions and from values in the
 * properties_tab_learn_from_chi file. onCreateView loads viewProperties first and then calls
 * setUpButtonGroup, so the group reads the same map; the social buttons' listeners read it again
 * when tapped. Touches on the group reach processButtonTouch, which matches the button label and
 * opens a browser, the dialer, a mail chooser or a web-view fragment. The alreadySetUp flag limits
 * the build to once per view lifetime.
 */
package com.brideno.DanceFloorGame;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brideno.core.LVAButtonGroup;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.LVAWebViewFragment;

import java.util.HashMap;
import java.util.Map;

public class LearnFromChiTab extends Fragment {
    /**
     * Holds the one button group made by setUpButtonGroup; each call replaces it with a fresh
     * one-element array.
     */
    LVAButtonGroup buttonGroups[];
    /**
     * Set while this instance's view exists. onDestroyView and onDestroy clear it.
     */
    Boolean alreadySetUp = false;
    /**
     * Starts empty and is replaced in onCreateView, so setUpButtonGroup and the click listeners
     * only find keys after that load; HashMap.get returns null for any key not present.
     */
    Map<String,String> viewProperties = new HashMap<String,String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Stays null when the flag is already set, so in that case the method returns null instead
        // of a view.
        LinearLayout mainLayout = null;
        if (!alreadySetUp) {
            Log.d("BRIDENO", "LearnFromChi onCreateView");
            alreadySetUp = true;
            mainLayout = new LinearLayout(getActivity());
            mainLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mainLayout.setOrientation(LinearLayout.VERTICAL);

            LinearLayout scrollLayoutInner = new LinearLayout(getActivity());
            scrollLayoutInner.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            RelativeLayout buttonLayout = new RelativeLayout(getActivity());

            // Loaded before any sizing, because the social buttons, the button group and every
            // click URL read their values from this map.
            viewProperties = LVATabUtilities.readPropertiesFile("properties_tab_learn_from_chi");

            // find screen size
            int[] screenSize = LVAButtonGroup.getScreenSize(getActivity());
            int screenWidth = screenSize[0];
            int screenHeight = screenSize[1];
            // density converts the dp values in the properties file to pixels, e.g. 30 dp at
            // density 2.0 is 60 px.
            DisplayMetrics metrics = getResources().getDisplayMetrics();

            //Create the header
            TextView header = new TextView(getActivity());
            RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            header.setLayoutParams(headerParams);
            header.setText("LEARN FROM MIA");
            header.setGravity(Gravity.CENTER);
            header.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#2e2e2e")));
            header.setTextColor(Color.parseColor("#cccccc"));
            header.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16.0f);
            // Vertical padding is 2.5% of screen height on each side, e.g. 48 px above and below
            // the text on a 1920 px tall screen.
            header.setPadding(0,(int) (0.025 * screenHeight),0,(int) (0.025 * screenHeight));

            mainLayout.addView(header);

            // Button Group
            setUpButtonGroup(buttonLayout,0);

            // Social Media Buttons
            LinearLayout socialButtonsLayout = new LinearLayout(getActivity());
            RelativeLayout.LayoutParams socialButtonsLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            socialButtonsLayout.setLayoutParams(socialButtonsLayoutParams);
            socialButtonsLayout.setGravity(Gravity.CENTER);
            // Bottom padding of 10% of screen height leaves room below the icons inside the scroll
            // view.
            socialButtonsLayout.setPadding(0,0,0,(int) (0.1 * screenHeight));
            // SocialMediaButtons is a comma-separated list; each name picks both the drawable and,
            // lower-cased, the click action. Entries are not trimmed, so a space after a comma
            // stays part of the next name, and a name matching none of the four cases gets a
            // button with no listener.
            String socialButtonsString[] = viewProperties.get("SocialMediaButtons").split("\\,");
            for(int i=0; i<socialButtonsString.length; i++) {
                Log.d("BRIDENO", "Social Button - " + socialButtonsString[i]);
                Button button = new Button(getActivity());
                // Each button is square: SocialButtonSizeiPhone dp times 1.5 times density, e.g.
                // 40 dp at density 2.0 gives 120 px per side.
                LinearLayout.LayoutParams socialButtonParams = new LinearLayout.LayoutParams((int) (Integer.parseInt(viewProperties.get("SocialButtonSizeiPhone")) * 1.5 * metrics.density), (int) (1.5 * Integer.parseInt(viewProperties.get("SocialButtonSizeiPhone")) * metrics.density));
                // Left and right margins are each 1% of screen width, e.g. 10.8 truncated to 10 px
                // on a 1080 px wide screen.
                socialButtonParams.setMargins((int) (0.01 * screenWidth), 0, (int) (0.01 * screenWidth),0);
                button.setLayoutParams(socialButtonParams);
                // The drawable is looked up by the lower-cased name in this app's package;
                // getIdentifier returns 0 when no drawable has that name.
                button.setBackgroundResource(this.getResources().getIdentifier("" + socialButtonsString[i].toLowerCase(), "drawable", getActivity().getPackageName()));
                if(socialButtonsString[i].toLowerCase().equals("facebook")) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // getPackageInfo throws NameNotFoundException when the native app
                                // package is not installed, which sends the click to the catch
                                // branch instead of opening the FacebookID URI.
                                getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                                Intent facebookAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(viewProperties.get("FacebookID")));
                                startActivity(facebookAppIntent);

                            } catch (Exception e) {
                                // Any exception from the try block lands here, including a failed
                                // startActivity for the app URI, and the web URL is opened
                                // instead.
                                Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( viewProperties.get("FacebookURL") ));
                                startActivity(browseIntent);
                            }
                        }
                    });
                }
                else if(socialButtonsString[i].toLowerCase().equals("twitter")) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This and the other two remaining services open their URL property
                            // directly, with no installed-app check.
                            Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( viewProperties.get("TwitterURL") ));
                            startActivity(browseIntent);
                        }
                    });
                }
                else if(socialButtonsString[i].toLowerCase().equals("youtube")) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( viewProperties.get("YouTubeURL") ));
                            startActivity(browseIntent);
                        }
                    });
                }
                else if(socialButtonsString[i].toLowerCase().equals("instagram")) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( viewProperties.get("InstagramURL") ));
                            startActivity(browseIntent);
                        }
                    });
                }
                socialButtonsLayout.addView(button);
            }

            scrollLayoutInner.setOrientation(LinearLayout.VERTICAL);
            scrollLayoutInner.setGravity(Gravity.CENTER);
            // buttonLayout is added before socialButtonsLayout, so the social row sits below the
            // button group in the vertical column.
            scrollLayoutInner.addView(buttonLayout);
            scrollLayoutInner.addView(socialButtonsLayout);

            // Only the content under the header scrolls; the header was added to mainLayout first
            // and stays fixed above it.
            ScrollView scrollView = new ScrollView(getActivity());
            scrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            scrollView.addView(scrollLayoutInner);
            mainLayout.addView(scrollView);

        }
        else {
            Log.d("BRIDENO", "LearnFromChi onCreateView second time!");
        }
        return mainLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Clearing the flag lets the next onCreateView, such as after returning from the back
        // stack, build a fresh layout.
        alreadySetUp = false;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The view is gone with the fragment, so the flag is cleared.
        alreadySetUp = false;
    }

    /**
     * Sizes are passed to the group as fractions of screen width or height: width is dp times
     * density over screen width, and the left margin centres it as 0.5 minus half that fraction.
     * E.g. 300 dp at density 2.0 on a 1080 px screen gives width 600/1080 ≈ 0.556 and left margin
     * 0.5 − 0.278 ≈ 0.222. buttonGroupId becomes the group's view id.
     */
    public void setUpButtonGroup(RelativeLayout buttonLayout, int buttonGroupId) {
        // find screen size
        int[] screenSize = LVAButtonGroup.getScreenSize(getActivity());
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The small, normal and undefined categories use the ButtonsWidthiPhone, ButtonsYiPhone
        // and ButtonsHeightiPhone keys; any other category falls to the else branch with the
        // iPad-suffixed keys.
        if(LVATabUtilities.getDeviceSizeCategory() == "small" || LVATabUtilities.getDeviceSizeCategory() == "normal" || LVATabUtilities.getDeviceSizeCategory() == "undefined"){
            buttonGroups = new LVAButtonGroup[1];
            buttonGroups[0] = new LVAButtonGroup(getActivity());
            buttonGroups[0].setId(buttonGroupId);
            buttonGroups[0].setGroupType(2);
            buttonGroups[0].setNumberOfButtons(5);
            // ButtonHEX must be a string Color.parseColor accepts, such as #RRGGBB, or parseColor
            // throws IllegalArgumentException.
            buttonGroups[0].setButtonColor(Color.parseColor(viewProperties.get("ButtonHEX")));
            buttonGroups[0].setButtonTextColor(Color.parseColor(viewProperties.get("ButtonHEX")));
            // processButtonTouch matches on substrings of these labels, so changing a label here
            // means changing the matching contains check there too.
            buttonGroups[0].setButtonText(new String[]{"Get Expert Help","Ph: +001.555.010.0199","Info: mia@studio.example","www.steps.example","Stay In Touch via E-mail"});
            // Padding is 1% of screen height, e.g. 19 px on a 1920 px tall screen.
            buttonGroups[0].setPadding((int) (0.01 * screenHeight));
            buttonGroups[0].setLeftMargin(0.5 - (Double.parseDouble(viewProperties.get("ButtonsWidthiPhone"))/screenWidth)*metrics.density/2.0);
            // The Y value is passed exactly as read, with no density or screen scaling, unlike
            // width and height.
            buttonGroups[0].setTopMargin(Double.parseDouble(viewProperties.get("ButtonsYiPhone")));
            buttonGroups[0].setButtonWidth((Double.parseDouble(viewProperties.get("ButtonsWidthiPhone")) * metrics.density/ screenWidth));
            // Height fraction is dp times density over screen height, e.g. 50 dp at density 2.0 on
            // 1920 px gives about 0.052; text size is then that divided by 3.5 here and by 4 in
            // the else branch.
            Double buttonHeight = (Double.parseDouble(viewProperties.get("ButtonsHeightiPhone")) * metrics.density)/screenHeight;
            Log.d("BRIDENO","buttonHeight - "+buttonHeight);
            Log.d("BRIDENO","textSize - "+buttonHeight/4.0);
            buttonGroups[0].setButtonHeight(buttonHeight);
            buttonGroups[0].setButtonTextSize(buttonHeight / 3.5);
            buttonGroups[0].setUpButtonGroup(buttonLayout);
        }
        else {
            buttonGroups = new LVAButtonGroup[1];
            buttonGroups[0] = new LVAButtonGroup(getActivity());
            buttonGroups[0].setId(buttonGroupId);
            buttonGroups[0].setGroupType(2);
            buttonGroups[0].setNumberOfButtons(5);
            buttonGroups[0].setButtonColor(Color.parseColor(viewProperties.get("ButtonHEX")));
            buttonGroups[0].setButtonTextColor(Color.parseColor(viewProperties.get("ButtonHEX")));
            buttonGroups[0].setButtonText(new String[]{"Get Expert Help","Ph: +001.555.010.0199","Info: mia@studio.example","www.steps.example","Stay In Touch via E-mail"});
            // Larger devices base padding on 0.3% of screen width instead, e.g. 4 px on a 1536 px
            // wide screen.
            buttonGroups[0].setPadding((int) (0.003 * screenWidth));
            buttonGroups[0].setLeftMargin(0.5 - (Double.parseDouble(viewProperties.get("ButtonsWidthiPad"))/screenWidth)*metrics.density/2.0);
            buttonGroups[0].setTopMargin(Double.parseDouble(viewProperties.get("ButtonsYiPad")));
            buttonGroups[0].setButtonWidth((Double.parseDouble(viewProperties.get("ButtonsWidthiPad")) * metrics.density/ screenWidth));
            Double buttonHeight = (Double.parseDouble(viewProperties.get("ButtonsHeightiPad")) * metrics.density)/screenHeight;
            buttonGroups[0].setButtonHeight(buttonHeight);
            buttonGroups[0].setButtonTextSize(buttonHeight / 4);
            buttonGroups[0].setUpButtonGroup(buttonLayout);
        }
    }

    /**
     * Tests the touched label with contains in a fixed order; the first match wins, and a label
     * matching none does nothing. Network actions check LVATabUtilities.isConnected first and
     * otherwise show an alert whose OK button only dismisses it.
     */
    public void processButtonTouch (String buttonTouched) {
        Log.d("BRIDENO", "LearnFromChiTab buttonTouched() - " + buttonTouched);
        if(buttonTouched.contains("Get Expert Help")) {
            if(LVATabUtilities.isConnected(getActivity())) {
                // open product info PDF if there's an internet connection
                Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://drive.google.com/viewerng/viewer?embedded=true&url=http%3A%2F%2Fwww.studio.example%2Fbrochure%2FBrochure.pdf"));
                startActivity(browseIntent);
            }
            else {
                Log.d("BRIDENO", "This requires an internet connection");
                new AlertDialog.Builder(getActivity())
                        .setTitle("This requires an internet connection")
                        .setMessage("Please check that you are connected to the internet")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}})
                        .show();
            }

        }
        else if(buttonTouched.contains("Ph: +001.555")){
            // dial phone number
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL only fills in the dialer; the user still has to place the call.
            callIntent.setData(Uri.parse("tel:5550100199"));
            startActivity(callIntent);
        }
        else if(buttonTouched.contains("mia@studio.example")){
            // open email message with predefined text
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "mia@studio.example" });
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Email via DanceFloorGame app");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT   , "Hi Mia,");
            // The chooser lists every app that handles a text/plain send, not only mail apps.
            startActivity(Intent.createChooser(emailIntent, ""));
        }
        else if(buttonTouched.contains("steps.example")){
            // open website if there's an internet connection
            if(LVATabUtilities.isConnected(getActivity())) {
                Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.steps.example"));
                startActivity(browseIntent);
            }
            else {
                Log.d("BRIDENO", "This requires an internet connection");
                new AlertDialog.Builder(getActivity())
                        .setTitle("This requires an internet connection")
                        .setMessage("Please check that you are connected to the internet")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}})
                        .show();
            }
        }
        else if(buttonTouched.contains("Stay In Touch")){
            // open Aweber sign up form
            LVAWebViewFragment signUpPage = new LVAWebViewFragment();
            signUpPage.setUrl("http://forms.aweber.com/form/25/1513004025.html");
            // The web view replaces the whole activity content and goes on the back stack, so Back
            // returns here; with the flag reset in onDestroyView, this tab then rebuilds its
            // layout.
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, signUpPage)
                    .addToBackStack(null)
                    .commit();
        }

    }
}
