/*
 * Builds an About tab screen: it reads this tab's properties, sizes a round main image and a row
 * of play and social media buttons from the screen size, device class and orientation, then places
 * a bordered panel holding an HTML WebView beneath them. onCreateView works out the sizes and
 * margins into fields, and createDetailsPane then reads those fields, so the margins must be set
 * before the pane is built. The view is rebuilt by detaching and re-attaching the fragment after a
 * main image load failure, after a configuration change and once on resume after a pause.
 * setPosition must be called before the view is created, because the tab number picks both the
 * properties file and the fragment to rebuild.
 */
package com.brideno.core;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.SportVideosBoxingTipsandTechniques.R;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The button-touch callback is left empty, so taps are handled only by the click listeners that
 * onCreateView attaches.
 */
public class LVAAboutTabPlain extends LVAFragment implements LVAButtonTouchHandlerInterface {

    /**
     * Written in onCreateView and read by createDetailsPane and the social button layout, so they
     * carry the geometry from one step to the next.
     */
    private int horizontalMargin,
                topMargin,
                bottomMargin;
    private String aboutVideo;
    /**
     * TAB_REFRESHED is cleared by onPause and set again when onResume starts a rebuild;
     * TAB_IN_MIDDLE_OF_REFRESH marks a rebuild in progress so that the pause and resume it causes
     * do not start another.
     */
    private Boolean TAB_REFRESHED = true;
    private Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
    private int tabNumber = -1; //Setting to -1 so you know it wasn't set.
    private int subTabNumber = -1;
    private int subSubTabNumber = -1;
    /**
     * Static, so after one load failure every instance of this class hides the main image for the
     * rest of the process.
     */
    private static Boolean errorShowingMainImageSoDontShow = false;
    /**
     * Filled from the tab's properties file at the start of onCreateView; the later lookups of
     * colours, video and description all read from it.
     */
    private Map<String, String> viewProperties = new HashMap<String, String>();
    private int mainImageHeight = 0;
    private int socialMediaButtonHeight = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("BRIDENO", "LVAAboutTabPlain onCreateView");
        int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];
        RelativeLayout mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_about_plain_small, container, false);
        // With tabNumber still -1 this reads "properties_tab-1", so setPosition has to run before
        // the view is created.
        viewProperties=LVATabUtilities.readPropertiesFile("properties_tab" + tabNumber);

        Log.d("BRIDENO", "Setting up background for LVAAboutTabPlain");
        LVATabUtilities.setUpTabBackground(LVATabUtilities.mainActivity, mainLayout, viewProperties);

        //Adding main image
        ImageView mainImage = mainLayout.findViewById(R.id.mainImage);
        ViewGroup detailsPane = mainLayout.findViewById(R.id.detailsPane);

        // The image is shown only when MainImage is non-null, non-empty and no earlier load has
        // failed; otherwise the else branch collapses it to zero size.
        if (viewProperties.get("MainImage") != null && !viewProperties.get("MainImage").equals("") && !errorShowingMainImageSoDontShow) {
            if (LVATabUtilities.getDeviceSizeCategory() != "small" && LVATabUtilities.getDeviceSizeCategory() != "normal" && LVATabUtilities.getDeviceSizeCategory() != "undefined") { //Tablets
                mainImageHeight = (int) (100 * LVATabUtilities.getScreenDensity(LVATabUtilities.context)); //Main image is 100dp high by default on tablet
            } else { //Phones
                mainImageHeight = (int) (75 * LVATabUtilities.getScreenDensity(LVATabUtilities.context)); //Main image is 75dp high by default on smartphone
            }
            Log.d("BRIDENO", "mainImageHeight - " + mainImageHeight);

            /* We could be showing play intro button and up to 5 social media buttons. */
            int spaceAvailableForButtons = (screenWidth /2) - horizontalMargin - (mainImageHeight / 2);
            // Continuing the case above, 418 / 5 gives 83, and the cap on the next line (225 / 2 =
            // 112) leaves it at 83.
            socialMediaButtonHeight = spaceAvailableForButtons / 5;
            socialMediaButtonHeight = Math.min(socialMediaButtonHeight, mainImageHeight / 2); //Making sure button heights are no more than 1/2 height of the image

            // Width and height are both set to mainImageHeight so that the oval set below comes
            // out as a circle.
            mainImage.getLayoutParams().width = mainImageHeight;
            mainImage.getLayoutParams().height = mainImageHeight;
            ((RoundedImageView) mainImage).setCornerRadius(mainImageHeight); //Need to make it huge so that it is a full circle
            ((RoundedImageView) mainImage).setOval(true);
            ((RoundedImageView) mainImage).setBorderWidth(1.0f * LVATabUtilities.getScreenDensity(LVATabUtilities.context));
            ((RoundedImageView) mainImage).setBorderColor(Color.GRAY);
            Log.d("BRIDENO", "mainImageFilename - " + viewProperties.get("MainImage"));
            // The part of the file name before the first dot is looked up as a drawable in the app
            // package; an unknown name gives identifier 0.
            ImageLoader.getInstance().displayImage("drawable://" + getResources().getIdentifier(viewProperties.get("MainImage").split("\\.")[0],"drawable", LVATabUtilities.context.getPackageName()), mainImage, new ImageLoadingListener() {
                /* If the image fails to load, stop showing it and refresh the tab. */
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    Log.d("BRIDENO", "Error loading About Tab Main Image!");
                    errorShowingMainImageSoDontShow=true;
                    // Detaching and re-attaching this tab's fragment runs onCreateView again,
                    // where the static flag now sends layout down the no-image branch.
                    getFragmentManager().beginTransaction().detach(LVATabUtilities.fragments[tabNumber]).attach(LVATabUtilities.fragments[tabNumber]).commit();
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });

        } else { //Not showing main image
            mainImageHeight = 0;
            mainImage.getLayoutParams().width = mainImageHeight;
            mainImage.getLayoutParams().height = mainImageHeight;
            Log.d("BRIDENO", "mainImageHeight - " + mainImageHeight);
            // With no image the whole half width is split five ways; for a 1080 px screen with
            // margin 10 this is (540 - 10) / 5 = 106, and at density 3 the 120 px cap below keeps
            // it at 106.
            socialMediaButtonHeight = (screenWidth/2 - horizontalMargin) / 5;
            int maxSocialMediaButtonHeight = (int) (40 * LVATabUtilities.getScreenDensity(LVATabUtilities.context)); //Max of 40dp
            socialMediaButtonHeight = Math.min(socialMediaButtonHeight, maxSocialMediaButtonHeight);
        }

        //Setting up aboutVideoButton and/or socialButtonsLL together since they are in aboutVideoAndSocialButtonsLL together.
            LinearLayout socialButtonsAndAboutVideoLL = mainLayout.findViewById(R.id.socialButtonsAndAboutVideoLL);

            // Any category other than small, normal or undefined takes the tablet layout, with the
            // button row pinned to the top.
            if (LVATabUtilities.getDeviceSizeCategory() != "small" && LVATabUtilities.getDeviceSizeCategory() != "normal" && LVATabUtilities.getDeviceSizeCategory() != "undefined") { //Tablet
                horizontalMargin=20; //20dp
                topMargin=mainImageHeight/2 + 20; //20dp
                bottomMargin=LVATabUtilities.getTabBarHeight() + 20; //20dp
                ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP); //Aligning button row to bottom of image
                if (mainImageHeight > 0) {
                    ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).topMargin = topMargin - (socialMediaButtonHeight / 2);
                } else {
                    // Pushing the panel down by half a button while the row stays at 20 puts the
                    // row's midline on the panel's top edge; with an 80 px button, topMargin
                    // becomes 60 and the row spans 20 to 100.
                    topMargin += socialMediaButtonHeight / 2;
                    ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).topMargin = topMargin - (socialMediaButtonHeight / 2);
                }
            } else { //Phones
                horizontalMargin = 10; //10dp
                topMargin = 10; //10dp
                bottomMargin = 10; //10dp

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { //Portrait
                    topMargin += mainImageHeight/2; //10dp plus image height / 2)
                    // The extra half button is taken off again for the row's own bottom margin, so
                    // the row's midline sits on the panel's bottom edge; with a 150 px tab bar and
                    // an 83 px button, bottomMargin is 201 and the row's bottom margin is 160.
                    bottomMargin = bottomMargin+LVATabUtilities.getTabBarHeight()+(socialMediaButtonHeight/2); //10dp plus tab bar height plus socialMediaButtonHeight/2 to make room for buttons

                    ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); //Aligning button row to bottom of page
                    ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).bottomMargin = bottomMargin-(socialMediaButtonHeight/2);

                } else { //Landscape and Square
                    if (mainImageHeight > 0) {
                        // With an image the row is pinned to the top and its midline is placed on
                        // the same line as the image centre, topMargin.
                        topMargin += mainImageHeight/2; //10dp plus image height / 2)
                        bottomMargin += LVATabUtilities.getTabBarHeight(); //10dp plus tab bar height
                        ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP); //Aligning button row to bottom of image
                        ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).topMargin = topMargin-(socialMediaButtonHeight/2);
                    } else {
                        bottomMargin = bottomMargin+LVATabUtilities.getTabBarHeight()+(socialMediaButtonHeight/2); //10dp plus tab bar height plus comfortable spacing of socialButtonSize/2 (the button's half-way mark will be at the bottom of the bottom margin)
                        ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); //Aligning button row to bottom of page
                        ((RelativeLayout.LayoutParams) socialButtonsAndAboutVideoLL.getLayoutParams()).bottomMargin = bottomMargin-(socialMediaButtonHeight/2);
                    }
                }
            }

        //Adding changes made above
        detailsPane.addView(createDetailsPane());

        // AboutVideoButtonHEX must be present and parseable, since Color.parseColor throws on a
        // missing or malformed colour.
        if (LVATabUtilities.hasAboutVideo(viewProperties)) { //Only show the button if there's a video to play
            Log.d("BRIDENO", "Showing play intro button");
            RelativeLayout aboutVideoRL = mainLayout.findViewById(R.id.aboutVideoRL);

            // The play button is the same size as each social media button, so both fit the row
            // height worked out above.
            ImageButton aboutVideoButton = LVATabUtilities.createRoundButton("play",socialMediaButtonHeight,Color.parseColor(viewProperties.get("AboutVideoButtonHEX")),Color.WHITE);
            aboutVideoButton.setLayoutParams(new RelativeLayout.LayoutParams(socialMediaButtonHeight,socialMediaButtonHeight));
            aboutVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAboutVideo();
                }
            });
            aboutVideoRL.addView(aboutVideoButton);
        }

        RelativeLayout socialButtonsRL = mainLayout.findViewById(R.id.socialButtonsRL);
        if (LVATabUtilities.numberOfSocialMediaButtons(viewProperties)>0) {
            Log.d("BRIDENO", "Adding social media buttons");
            // The left margin of half the image height keeps the buttons clear of the image's
            // right half.
            LinearLayout socialButtonsLL = LVATabUtilities.socialMediaButtonLayout(LVATabUtilities.mainActivity, viewProperties, socialMediaButtonHeight);
            ((RelativeLayout.LayoutParams)socialButtonsLL.getLayoutParams()).leftMargin=mainImageHeight/2;
            ((RelativeLayout.LayoutParams)socialButtonsLL.getLayoutParams()).rightMargin=horizontalMargin;
            ((RelativeLayout.LayoutParams)socialButtonsLL.getLayoutParams()).width=(int)(1.5*LVATabUtilities.numberOfSocialMediaButtons(viewProperties)*socialMediaButtonHeight); //1.5 * button height per button
            socialButtonsRL.addView(socialButtonsLL);
        }

        ((RelativeLayout.LayoutParams) mainImage.getLayoutParams()).topMargin = topMargin - (mainImageHeight / 2);

        return mainLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedBundle) {
        super.onActivityCreated(savedBundle);
        // Builds an android.resource URI for the raw resource named intro in this app's package.
        aboutVideo = "android.resource://" + LVATabUtilities.mainActivity.getApplicationContext().getPackageName() + "/raw/intro";
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("BRIDENO","About Tab Config Changed!");
        try {
            // Rebuilding the view reruns onCreateView so the orientation-dependent margins are
            // worked out again; any failure is printed and swallowed.
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processButtonTouch(String buttonTouched) {

    }

    public void playAboutVideo() {
        // Uses the AboutVideo entry from the properties loaded in onCreateView.
        LVATabUtilities.playVideo(LVATabUtilities.mainActivity, viewProperties.get("AboutVideo"), "0");
    }

    /**
     * Must be called after onCreateView has set horizontalMargin, topMargin, bottomMargin and
     * mainImageHeight, since every margin here is derived from them.
     */
    public View createDetailsPane() {
        RelativeLayout detailsPaneLayout = new RelativeLayout(LVATabUtilities.mainActivity);
        detailsPaneLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        WebView detailsWebView = new WebView(LVATabUtilities.mainActivity);
        // AboutDesc must be present, because the replace calls below throw NullPointerException on
        // a null string.
        String detailsText = viewProperties.get("AboutDesc");

        //Resizing HTML tags to clean up appearance and resize text according to device size
        int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];

        // Placeholders in the HTML are swapped for numbers based on screen size; for 720 x 1280
        // the title size is round(89.6) = 90, the body size is 47 and the image width is 110,
        // while for 1080 x 1920 the values are 240, 125 and 200.
        if (screenWidth<1000) {
            detailsText = detailsText.replace("htmlTitleTextSize", "" + (int) Math.round(screenHeight * .0700));
            detailsText = detailsText.replace("htmlBodyTextSize", "" + (int) Math.round(screenHeight * .0370));
            detailsText = detailsText.replace("imageWidth", "110");
        } else { //Wider screens
            detailsText = detailsText.replace("htmlTitleTextSize", "" + (int) Math.round(screenHeight * .125));
            detailsText = detailsText.replace("htmlBodyTextSize", "" + (int) Math.round(screenHeight * .065));
            detailsText = detailsText.replace("imageWidth", "200");
        }

        // Removing the server path leaves bare file names, which then resolve against the drawable
        // base URL given to loadDataWithBaseURL below.
        detailsText=detailsText.replace("/wp-content/themes/alittlevideostore/uploads/",""); //Fixing up image URLs

        int strokeWidth; //Screen size based
        if (LVATabUtilities.getDeviceSizeCategory().equals("small")) {
            // Half a percent of the shorter side, so a 1080 x 1920 screen gets a 5 px border.
            strokeWidth = (int) (0.005*Math.min(screenWidth,screenHeight));
        } else {
            strokeWidth = (int) (0.005*Math.min(screenWidth,screenHeight));
        }
        Spannable spannableDetailsText = new SpannableString(detailsText);
        Linkify.addLinks(spannableDetailsText, Linkify.WEB_URLS);

        detailsWebView.loadDataWithBaseURL("file:///android_res/drawable/",spannableDetailsText.toString(),"text/html","UTF-8", null);

        //Set webview layout params
        RelativeLayout.LayoutParams webViewLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // The text starts 10 below the part of the image that hangs into the panel, while its side
        // and bottom margins sit 10 inside the background panel.
        webViewLP.setMargins(horizontalMargin + 10, topMargin + mainImageHeight/2 + 10, horizontalMargin + 10, bottomMargin + 10);
        detailsWebView.setLayoutParams(webViewLP);
        detailsWebView.setBackgroundColor(Color.TRANSPARENT);

        // Renders the WebView in software and loads it without the cache, so the HTML is redrawn
        // fresh each time the pane is built.
        detailsWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        detailsWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        detailsWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        //View to display the background.
        TextView backgroundView = new TextView(LVATabUtilities.context);
        RelativeLayout.LayoutParams backgroundViewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        // Uses the plain margins, so this background sits exactly under the main image centre line
        // and inside the button row midlines.
        backgroundViewLP.setMargins(horizontalMargin, topMargin, horizontalMargin, bottomMargin);
        backgroundView.setLayoutParams(backgroundViewLP);
        GradientDrawable detailsBackground = new GradientDrawable();
        // AboutTabBackgroundHEX and AboutTabBorderHEX must both parse as colours, or
        // Color.parseColor throws.
        detailsBackground.setColor(Color.parseColor(viewProperties.get("AboutTabBackgroundHEX"))); // Single color instead of a gradient
        detailsBackground.setCornerRadius(5); //5px corners, not scaled
        detailsBackground.setStroke(strokeWidth,Color.parseColor(viewProperties.get("AboutTabBorderHEX"))); //Border: strokeWidth in px, color
        backgroundView.setBackgroundDrawable(detailsBackground);

        // The background is added first so that the WebView is drawn over it.
        detailsPaneLayout.addView(backgroundView);
        detailsPaneLayout.addView(detailsWebView);
        return detailsPaneLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The first resume after a normal pause triggers one rebuild; the detach and attach
            // then pause and resume this fragment again, and that second resume lands in the else
            // branch and clears the in-progress flag.
            if (!TAB_REFRESHED && !TAB_IN_MIDDLE_OF_REFRESH) {
                TAB_REFRESHED = true; //refreshed!
                TAB_IN_MIDDLE_OF_REFRESH = true;
                getFragmentManager().beginTransaction().detach(this).attach(this).commit();
            } else { //Done with refresh
                TAB_IN_MIDDLE_OF_REFRESH = false;
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pause caused by the rebuild itself leaves TAB_REFRESHED set, so the following resume
        // does not start another rebuild.
        if (!TAB_IN_MIDDLE_OF_REFRESH) {
            TAB_REFRESHED = false;
        }
    }

    public void setPosition(int position) {
        // The position doubles as the index into LVATabUtilities.fragments and as the suffix of
        // the properties file name.
        this.tabNumber = position;
    }

    public int getPosition() {
        return this.tabNumber;
    }

}
