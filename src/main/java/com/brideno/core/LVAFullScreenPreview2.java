/*
 * Builds a fragment that shows one video's full-screen preview: its thumbnail, title, running
 * time, an HTML description in a WebView, and purchase and play buttons. onCreateView calls
 * setUpFullScreenPreview, which inflates the layout and sizes each part from the screen dimensions
 * and the current orientation. It also wires click handlers that call into LVATabUtilities. Two
 * static flags, shared by every instance, make onResume force a single detach/attach redraw after
 * a pause. The purchase listener stores a successful purchase in shared preferences and
 * LVATabUtilities, then goes back. videoToDisplay and the color fields are read during view
 * creation, so they need to be set before the fragment is shown.
 */
package com.brideno.core;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Configuration;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.SportVideosBoxingTipsandTechniques.R;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.core.inappbilling.util.IabResult;
import com.brideno.core.inappbilling.util.Purchase;
import com.nostra13.universalimageloader.core.ImageLoader;

public class LVAFullScreenPreview2
extends Fragment
{
   /**
    * Static, so it is shared by all instances. It is true from the detach/attach issued in
    * onResume until the next onResume. The onPause and onResume caused by that re-attach therefore
    * do not start another refresh.
    */
   private static Boolean TAB_IN_MIDDLE_OF_REFRESH = false;
   /**
    * Starts true, so the first resume does not redraw. Only a pause outside a refresh clears it.
    */
   private static Boolean TAB_REFRESHED = true;

   /**
    * ARGB color ints passed straight to setBackgroundColor and setTextColor. If they are never
    * assigned they stay 0, which is fully transparent.
    */
   int descriptionBackgroundHEX;
   int descriptionFontHEX;
   int runningTimeBackgroundHEX;
   int runningTimeFontHEX;
   int titleBackgroundHEX;
   int titleFontHEX;

   /**
    * Static and written only in the portrait branch, so in landscape it keeps whatever the last
    * portrait build stored.
    */
   static int thumbnailLayoutHeight;

   static int thumbnailLayoutWidth;

   /**
    * Dereferenced throughout setUpFullScreenPreview with no null check. It must be assigned before
    * onCreateView runs.
    */
   public LVAVideo videoToDisplay;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      Log.d("BRIDENO", "LVAFullScreenPreview2 onCreateView");
      return setUpFullScreenPreview(inflater,container);
   }

   @Override
   public void onPause()
   {
      super.onPause();
      // During a refresh the flag is left alone, so the pause caused by the detach does not
      // schedule yet another redraw.
      if (!TAB_IN_MIDDLE_OF_REFRESH)
         TAB_REFRESHED = false;
   }

   @Override
   public void onResume()
   {
      Log.d("BRIDENO", "LVAGridAllTab onResume");
      super.onResume();
      try
      {
         // Detach and re-attach once so the view gets redrawn
         if ((!TAB_REFRESHED) && (!TAB_IN_MIDDLE_OF_REFRESH))
         {
            Log.d("BRIDENO", "Redrawing view");
            Log.d("BRIDENO", "TAB_REFRESHED = TRUE");
            Log.d("BRIDENO", "TAB_IN_MIDDLE_OF_REFRESH = TRUE");
            // Both flags are set before commit. When the re-attached fragment resumes,
            // TAB_REFRESHED is true, so the else branch runs and only clears
            // TAB_IN_MIDDLE_OF_REFRESH, which ends the cycle.
            TAB_REFRESHED = true;
            TAB_IN_MIDDLE_OF_REFRESH = true;
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
         }
         else
         {
            Log.d("BRIDENO", "TAB_IN_MIDDLE_OF_REFRESH = FALSE");
            TAB_IN_MIDDLE_OF_REFRESH = false;
         }
      }
      catch (Exception e)
      {
         // A failed transaction is only printed. The existing view stays on screen, and the flags
         // keep the values set above.
         e.printStackTrace();
      }
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);
      Log.d("BRIDENO", "Full Screen Preview 2 Config Changed!");
      try
      {
         // Detaching and re-attaching rebuilds the view through onCreateView, so the orientation
         // branch in setUpFullScreenPreview picks the layout for the new configuration.
         getFragmentManager().beginTransaction().detach(this).attach(this).commit();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   public ViewGroup setUpFullScreenPreview(LayoutInflater inflater, ViewGroup container)
   {
      // Index 0 is the width and index 1 the height. The max and min values give sizes that stay
      // the same in both orientations; on a 1080x1920 screen, max is 1920 and min is 1080.
      int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);
      int screenWidth = screenSize[0];
      int screenHeight = screenSize[1];
      int maxScreenHeightWidth = Math.max(screenHeight, screenWidth);
      int minScreenHeightWidth = Math.min(screenHeight, screenWidth);
      ViewGroup fullScreenPreview = (ViewGroup)inflater.inflate(R.layout.fragment_full_screen_preview2, container, false);
      LVATabUtilities.setUpTabBackground(LVATabUtilities.mainActivity, fullScreenPreview, LVATabUtilities.currentViewProperties);
      Log.d("BRIDENO", "Setting thumbnail ID to " + this.videoToDisplay.getThumbnail(LVATabUtilities.context));
      ImageView thumbnail = (ImageView)fullScreenPreview.findViewById(R.id.thumbnail);
      ImageLoader.getInstance().displayImage("drawable://" + this.videoToDisplay.getThumbnail(LVATabUtilities.mainActivity), thumbnail);
      // Any orientation other than portrait gets the landscape layout.
      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
      {
         Log.d("BRIDENO", "LVATabUtilities.getDeviceSizeCategory(LVATabUtilities.mainActivity) - " + LVATabUtilities.getDeviceSizeCategory());
         if (LVATabUtilities.getDeviceSizeCategory().equals("large"))
         {
            Log.d("BRIDENO", "Large!");
            // On a 1080x1920 portrait screen, the large category gives 972x710, while the small
            // branch gives 972x633. The top padding is (int)(0.008*1920) = 15.
            thumbnailLayoutWidth = (int)(screenWidth * 0.9);
            thumbnailLayoutHeight = (int)(screenHeight * 0.37);
         }
         else
         {
            Log.d("BRIDENO", "Small!");
            thumbnailLayoutWidth = (int)(screenWidth * 0.9);
            thumbnailLayoutHeight = (int)(screenHeight * 0.33);
         }
         RelativeLayout thumbnailLayout = (RelativeLayout)fullScreenPreview.findViewById(R.id.thumbnailLayout);
         thumbnailLayout.getLayoutParams().width = thumbnailLayoutWidth;
         thumbnailLayout.getLayoutParams().height = thumbnailLayoutHeight;
         int thumbnailTopPadding = (int)(0.008 * screenHeight);
         thumbnailLayout.setPadding(0, thumbnailTopPadding, 0, 0);
      }
      else
      {
         RelativeLayout thumbnailAndTitleRL = (RelativeLayout)fullScreenPreview.findViewById(R.id.thumbnailAndTitleRL);
         int verticalPadding = (int)(0.02 * screenHeight);
         int leftPadding = (int)(0.02 * screenWidth);
         // The bottom padding adds the tab bar height so the thumbnail and title clear the tab
         // bar. At 1920x1080 this gives left 38 and top 21.
         thumbnailAndTitleRL.setPadding(leftPadding, verticalPadding, 0, LVATabUtilities.getTabBarHeight() + verticalPadding);
         int thumbnailHorizontalPadding = (int)(0.008 * screenWidth);
         thumbnail.setPadding(thumbnailHorizontalPadding, 0, thumbnailHorizontalPadding, 0);
      }
      TextView videoTitle = (TextView)fullScreenPreview.findViewById(R.id.videoTitle);
      videoTitle.setText(this.videoToDisplay.getDisplayName());
      videoTitle.setBackgroundColor(this.titleBackgroundHEX);
      videoTitle.setTextColor(this.titleFontHEX);
      TextView runningTime = (TextView)fullScreenPreview.findViewById(R.id.runningTime);
      runningTime.setText("Running Time: " + this.videoToDisplay.getRunningTime() + " minutes");
      runningTime.setBackgroundColor(this.runningTimeBackgroundHEX);
      runningTime.setTextColor(this.runningTimeFontHEX);
      WebView detailsWebView = (WebView)fullScreenPreview.findViewById(R.id.detailsPane);
      // Taken from the larger screen side, so the details pane margin is the same in both
      // orientations: 0.04*1920 gives 76. The bottom margin also adds the tab bar height.
      int detailsPaneMargin = (int)(0.04 * maxScreenHeightWidth);
      ((RelativeLayout.LayoutParams)detailsWebView.getLayoutParams()).setMargins(detailsPaneMargin, detailsPaneMargin, detailsPaneMargin, detailsPaneMargin + LVATabUtilities.getTabBarHeight());
      detailsWebView.setPadding(detailsPaneMargin, detailsPaneMargin, detailsPaneMargin, detailsPaneMargin);
      LVADetailsViewWebClient webViewClient = new LVADetailsViewWebClient();
      webViewClient.setActivity(LVATabUtilities.mainActivity);
      detailsWebView.setWebViewClient(webViewClient);
      // Masking with 0xFFFFFF drops the alpha byte, so the colour formats as six hex digits; for
      // example, 0xFF336699 becomes "#336699".
      String colorSpanStart = "<span style='color: " + String.format("#%06X", 0xFFFFFF & this.descriptionFontHEX);
      String descriptionText = colorSpanStart + "; '>" + this.videoToDisplay.getUnformattedDescription() + "</span>";
      Log.d("BRIDENO", "Showing description - " + descriptionText);
      // Any "htmlTitleTextSize" placeholder in the description is replaced with the literal size
      // 24 before the text is loaded.
      Spannable spannableDetailsText = new SpannableString(descriptionText.replace("htmlTitleTextSize",  "24"));
      Linkify.addLinks(spannableDetailsText, Linkify.WEB_URLS);
      // The base URL resolves relative references in the description against the app's drawable
      // resources. The text is already wrapped in the colour span, so the loaded HTML nests two
      // identical spans.
      detailsWebView.loadDataWithBaseURL("file:///android_res/drawable/", "<span style='color: " + String.format("#%06X", 0xFFFFFF & this.descriptionFontHEX) + "; '>" + spannableDetailsText.toString() + "</span>", "text/html", "UTF-8", null);
      detailsWebView.setBackgroundColor(this.descriptionBackgroundHEX);
      detailsWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      detailsWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
      detailsWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
      detailsWebView.setVerticalScrollBarEnabled(false);
      Log.d("BRIDENO", "videoType - " + this.videoToDisplay.getVideoType());
      // Shows exactly one overlay: the play symbol for purchased videos, otherwise the preview
      // symbol. Each is 20% of the smaller screen side, for example 216 pixels on a 1080-wide
      // screen.
      if (this.videoToDisplay.getPurchased())
      {
         ImageView playSymbol = (ImageView)fullScreenPreview.findViewById(R.id.playSymbol);
         playSymbol.setVisibility(View.VISIBLE);
         playSymbol.getLayoutParams().width = (int)(0.2 * minScreenHeightWidth);
      }
      else
      {
         ImageView previewSymbol = (ImageView)fullScreenPreview.findViewById(R.id.previewSymbol);
         previewSymbol.setVisibility(View.VISIBLE);
         previewSymbol.getLayoutParams().width = (int)(0.2 * minScreenHeightWidth);
      }
      RelativeLayout detailsPaneRL = (RelativeLayout)fullScreenPreview.findViewById(R.id.detailsPaneRL);
      // Button sizes scale with the pane margin. With a margin of 76, the width is 114 and the
      // height is 38 plus the tab bar height.
      int buttonWidth = (int)(1.5 * detailsPaneMargin);
      int buttonHeight = (int)(0.5 * detailsPaneMargin) + LVATabUtilities.getTabBarHeight();
      int numberOfButtonsAdded = 0;
      if (LVATabUtilities.isProductAvailableForPurchase(this.videoToDisplay.getProductId()))
      {
         ImageButton purchaseButton = LVATabUtilities.createRoundButton("purchase", buttonWidth, this.titleBackgroundHEX, this.titleFontHEX);
         ((RelativeLayout.LayoutParams)purchaseButton.getLayoutParams()).setMargins(0, 0, buttonWidth,buttonHeight);
         purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // If a purchase screen is already showing, the button goes back to it instead of
               // starting a second purchase flow.
               if (LVATabUtilities.purchaseScreenAlreadyLoaded()) {
                  LVATabUtilities.mainActivity.onBackPressed();
               }else{
                  LVATabUtilities.purchaseVideo(LVAFullScreenPreview2.this.videoToDisplay.getProductId(), LVAFullScreenPreview2.this.purchaseFinishedListener,
                      LVAFullScreenPreview2.this.videoToDisplay, LVAFullScreenPreview2.this.titleBackgroundHEX, LVAFullScreenPreview2.this.titleFontHEX, LVAFullScreenPreview2.this.descriptionBackgroundHEX, LVAFullScreenPreview2.this.descriptionFontHEX);
               }
            }
         });
         detailsPaneRL.addView(purchaseButton);
         numberOfButtonsAdded++;
      }
      // With no usable preview video ("blank", "No Preview Video" or empty), the method returns
      // early. Neither the play button nor a thumbnail click handler is added. A null value here
      // would throw.
      if ((this.videoToDisplay.getPreviewVideo().equals("blank")) || (this.videoToDisplay.getPreviewVideo().equals("No Preview Video")) || (this.videoToDisplay.getPreviewVideo().equals("")))
         return fullScreenPreview;
      ImageButton playButton = LVATabUtilities.createRoundButton("play", buttonWidth, this.titleBackgroundHEX, this.titleFontHEX);
      // Pushes the play button left of the purchase button. With width 114 and one button already
      // added, the right margin becomes 114 + 171 = 285. With none added, it stays 114.
      buttonWidth += (int)(1.5 * numberOfButtonsAdded * buttonWidth);
      ((RelativeLayout.LayoutParams)playButton.getLayoutParams()).setMargins(0, 0, buttonWidth,buttonHeight);
      playButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            LVATabUtilities.playVideo(LVATabUtilities.mainActivity, videoToDisplay.getPreviewVideo(), "0");
         }
      });
      detailsPaneRL.addView(playButton);
      // Tapping the thumbnail plays the same preview as the play button. It is only wired when a
      // preview video exists.
      thumbnail.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            LVATabUtilities.playVideo(LVATabUtilities.mainActivity, videoToDisplay.getPreviewVideo(), "0");
         }
      });
      return fullScreenPreview;
   }

   /**
    * Passed to LVATabUtilities.purchaseVideo by the purchase button. A failed result is only
    * logged and the screen stays as it is.
    */
   IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
      @Override
      public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
         Log.d("BRIDENO", "purchaseFinishedListener");
         if (result.isFailure()) {
            Log.d("BRIDENO", "Failure response " + result.getResponse() + " with message - " + result.getMessage());
         }else{
            Log.d("BRIDENO", "LVAFullScreenPreview Purchase Result");
            Log.d("BRIDENO", "Response - " + result.getResponse());
            Log.d("BRIDENO", "Message - " + result.getMessage());
            if (result.isSuccess()) {
               // The "AlreadyMadeAPurchase" flag goes in the preferences file named after the
               // package, in private mode 0. commit writes it synchronously before the purchase is
               // recorded.
               LVATabUtilities.mainActivity.getSharedPreferences(LVATabUtilities.mainActivity.getPackageName(), 0).edit().putBoolean("AlreadyMadeAPurchase", true).commit();
               LVATabUtilities.recordPurchasedProduct(purchase.getSku(), purchase);
               // Tapping OK calls onBackPressed on the main activity to leave the screen after the
               // purchase.
               new AlertDialog.Builder(LVATabUtilities.mainActivity).setTitle("Purchase successful!").setPositiveButton("OK",
                  new DialogInterface.OnClickListener(){
                     @Override
                     public void onClick(DialogInterface dialog, int which){
                        LVATabUtilities.mainActivity.onBackPressed();
                     }
                  }).show();
            }
         }
      }
   };
}
