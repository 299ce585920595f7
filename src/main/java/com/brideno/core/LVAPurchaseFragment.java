/*
 * Builds a purchase card for one video over a dimmed backdrop, with buy buttons for each rental
 * option, for the video itself and for each parent bundle, plus a close button and an optional
 * details button. The caller must fill videoToPurchase and the color fields before the view is
 * created, because setUpPurchaseFragment reads them all. Each buy button starts the in-app billing
 * flow through the shared helper, and purchaseFinishedListener records a success and removes the
 * screen. Two static flags, shared by every instance, make a paused-then-resumed fragment rebuild
 * its view once through a detach and attach.
 */
package com.brideno.core;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.SportVideosBoxingTipsandTechniques.R;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.core.inappbilling.util.IabResult;
import com.brideno.core.inappbilling.util.Purchase;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class LVAPurchaseFragment extends Fragment{
	
	/**
	 * Must be set before onCreateView runs; its product ID decides which rental, single and parent
	 * purchase buttons appear, and it is handed on to the details screen.
	 */
	public LVAVideo videoToPurchase;
	
	/**
	 * ARGB color for the rounded card background; as an int field it defaults to 0, which is fully
	 * transparent.
	 */
	public int backgroundHEX;
	
	/**
	 * textHEX colors the title and both popup texts; buttonHEX and buttonFontHEX fill and color
	 * every purchase button and the details button.
	 */
	public int textHEX, buttonHEX, buttonFontHEX;
	
	/**
	 * Both are overwritten in pixels by setUpPurchaseFragment, so values set beforehand are lost.
	 */
	public int buttonMargin, buttonPadding;
	
	/**
	 * Static, so shared by all instances: TAB_REFRESHED false means the next resume must rebuild
	 * the view, and TAB_IN_MIDDLE_OF_REFRESH marks the lifecycle pass caused by that rebuild.
	 */
	private static Boolean TAB_REFRESHED = true;
	private static Boolean TAB_IN_MIDDLE_OF_REFRESH = false;

	/**
	 * Pixel sizes recomputed from screen density on every view build; closeButtonWidth is both the
	 * width and the height of the round close button.
	 */
	public int detailsButtonWidth;
	public int cornerRadius, buttonCornerRadius;
	public int closeButtonWidth;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		Log.d("BRIDENO", "LVAFullScreenPreview2 onCreateView");
				
		return setUpPurchaseFragment(inflater, container);
	}
	
	
	@Override 
	 public void onPause() {
		 super.onPause();
		 // Skipping the reset during a refresh keeps the pause caused by the detach from
		 // scheduling another rebuild.
		 if (!TAB_IN_MIDDLE_OF_REFRESH) TAB_REFRESHED = false;
	 }
	 
	 @Override 
	 public void onResume() {
		 Log.d("BRIDENO", "LVAPurchaseFragment onResume");

		 super.onResume();
		 
		 try{
			 // Example: a normal pause leaves both flags false, so this resume rebuilds; the
			 // rebuild's own pause keeps TAB_REFRESHED true, and its resume lands in the else
			 // branch, which clears the mid-refresh flag and ends the cycle.
			 if (TAB_REFRESHED == false && TAB_IN_MIDDLE_OF_REFRESH == false){
				 Log.d("BRIDENO", "Redrawing view");
				 Log.d("BRIDENO", "TAB_REFRESHED = TRUE");
				 Log.d("BRIDENO", "TAB_IN_MIDDLE_OF_REFRESH = TRUE");
				 TAB_REFRESHED = true;
				 TAB_IN_MIDDLE_OF_REFRESH = true;
				 // Detaching and reattaching destroys and recreates the view, so onCreateView runs
				 // again and reads prices and orientation afresh.
				 getFragmentManager().beginTransaction().detach(this).attach(this).commit();
			 }
			 else{
				 Log.d("BRIDENO", "TAB_IN_MIDDLE_OF_REFRESH = FALSE");
				 TAB_IN_MIDDLE_OF_REFRESH = false;
			 }	 
		 }catch(Exception e){
			 e.printStackTrace();
		 }
	 }
	 
	 /**
	  * Rebuilding here is what makes the portrait and landscape sizing in setUpPurchaseFragment
	  * take effect after a rotation; otherwise the old layout would stay.
	  */
	 @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	      super.onConfigurationChanged(newConfig);
	      
	      Log.d("BRIDENO", "LVATabUtilities.getDeviceSizeCategory(LVATabUtilities.mainActivity) - " + LVATabUtilities.getDeviceSizeCategory());
	      
	      try{
	    	getFragmentManager().beginTransaction().detach(this).attach(this).commit();
	      }catch (Exception e){
	    	e.printStackTrace();  
	      }
	      
	 }
	
	
	/**
	 * Inflates the layout, converts dp sizes to pixels, fills texts and colors, adds purchase
	 * buttons in the order rentals, this product, parent bundles, then sizes the card for the
	 * orientation and wires the close and details buttons.
	 */
	public ViewGroup setUpPurchaseFragment(LayoutInflater inflater, ViewGroup container){

		int[] screenSize = LVAButtonGroup.getScreenSize(LVATabUtilities.mainActivity);

		int screenWidth = screenSize[0];
		int screenHeight = screenSize[1];

		int widerValue = Math.max(screenHeight, screenWidth);
		int narrowerValue = Math.min(screenHeight, screenWidth);

		// Sizes are dp times density; at density 2.0 the corner radius is 20 px, the close button
		// 50 px and the details button 80 px.
		cornerRadius = (int) (LVATabUtilities.getScreenDensity() * 10);		
		buttonCornerRadius = (int) (4 * LVATabUtilities.getScreenDensity());
		
		closeButtonWidth = (int) (25 * LVATabUtilities.getScreenDensity());
		detailsButtonWidth = (int) (40 * LVATabUtilities.getScreenDensity());
		
		buttonMargin = (int) (2 * LVATabUtilities.getScreenDensity()); //2dp in pixels
		buttonPadding = (int) (8 * LVATabUtilities.getScreenDensity()); //8dp in pixels
		
		ViewGroup purchaseLayout = (ViewGroup) inflater.inflate(R.layout.fragment_purchase, container, false);
		final RelativeLayout fullScreenRL = (RelativeLayout) purchaseLayout.findViewById(R.id.fullScreenRL);
		RelativeLayout mainRL = (RelativeLayout) purchaseLayout.findViewById(R.id.mainRL);		

		TextView title = (TextView) purchaseLayout.findViewById(R.id.videoTitle);
		
		TextView purchasePopupTextView1 = (TextView) purchaseLayout.findViewById(R.id.purchasePopupTextView1);
		TextView purchasePopupTextView2 = (TextView) purchaseLayout.findViewById(R.id.purchasePopupTextView2);
		
		RelativeLayout relativeLayoutWithBottomPadding = (RelativeLayout) purchaseLayout.findViewById(R.id.relativeLayoutWithBottomPadding);
		// Reserves the tab bar's height as bottom padding so the card is laid out above it.
		relativeLayoutWithBottomPadding.setPadding(0, 0, 0, LVATabUtilities.getTabBarHeight());
		
		fullScreenRL.setBackgroundColor(Color.parseColor("#CC000000")); //semi-transparent black
		
		Log.d("BRIDENO", "Setting thumbnail to " + videoToPurchase.getThumbnailName());
		Log.d("BRIDENO", "Setting thumbnail ID to " + videoToPurchase.getThumbnail(LVATabUtilities.context));
		
		ImageView thumbnail = (ImageView) purchaseLayout.findViewById(R.id.thumbnail);
		ImageLoader.getInstance().displayImage("drawable://" + videoToPurchase.getThumbnail(LVATabUtilities.context), thumbnail);

		Log.d("BRIDENO", "Parent fragment - " + getParentFragment());
		

		final PaintDrawable backgroundDrawable = new PaintDrawable(backgroundHEX); //converts color to drawable
		
	    backgroundDrawable.setCornerRadius(cornerRadius); 
	    mainRL.setBackground(backgroundDrawable);
		
		title.setText(videoToPurchase.getDisplayName());
		title.setTextColor(textHEX);

		purchasePopupTextView1.setTextColor(textHEX);
		purchasePopupTextView2.setTextColor(textHEX);
		
		//Check if video's product ID is available in the rents or parent arrays, and if so, show those options as well
		
		Log.d("BRIDENO", "Checking purchase options for - " + videoToPurchase.getProductId());
		// An empty list yields no rental buttons; each ID found is looked up with getIAP for its
		// title and price.
		final List<String> rentalOptions = LVATabUtilities.rentalOptionsForProductID(videoToPurchase.getProductId());
		
		Boolean rentalOptionsAvailable = false;
		
		if (rentalOptions.size() > 0){
			rentalOptionsAvailable = true;
		}
		
		SharedPreferences settings = LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(),0);
		
		Boolean alreadyMadeAPurchase = settings.getBoolean("AlreadyMadeAPurchase", false);
		
		Boolean videoDescriptionIsNotBlank = false;
		
		// The literal text "blank" marks a video with no description; any other value enables the
		// details button below.
		if (!videoToPurchase.getUnformattedDescription().equals("blank")) {
			videoDescriptionIsNotBlank = true;
		}
		
		Boolean parentProductAvailableForPurchase = LVATabUtilities.isParentBundleAvailableForPurchaseForGivenProductID(videoToPurchase.getProductId());
		
		Log.d("BRIDENO", "alreadyMadeAPurchase - " + alreadyMadeAPurchase);
		Log.d("BRIDENO", "parentProductAvailableForPurchase - " + parentProductAvailableForPurchase);
		
		final LinearLayout purchaseButtonLL = (LinearLayout) purchaseLayout.findViewById(R.id.purchaseButtonLL);

		if (rentalOptionsAvailable){
			Log.d("BRIDENO", "Setting up rental options!");
			
			for (int i = 0; i < rentalOptions.size(); i++){
				Log.d("BRIDENO", "rentalOptions[" + i + "] - " + rentalOptions.get(i));
				
				String rentalProductPrice = LVATabUtilities.getIAP(rentalOptions.get(i)).getPrice();
				String rentalProductTitle = LVATabUtilities.getIAP(rentalOptions.get(i)).getTitle();
				
				String buyRentalProductButtonText = "Buy '" + rentalProductTitle + "' for " + rentalProductPrice;
				
				TextView rentalProductButton = createPurchaseButton(buyRentalProductButtonText);
				
				// IDs are lowercased before reaching the billing flow; this final copy is what the
				// click listener captures for this iteration.
				final String finalRentalProductID = rentalOptions.get(i).toLowerCase();
				
				rentalProductButton.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						
						Log.d("BRIDENO", "Rental purchase - " + finalRentalProductID);
						
						if (LVATabUtilities.iabHelper != null) {
							// flagEndAsync is called first so the helper does not refuse the
							// launch because an earlier operation is still marked in progress;
							// 10001 is the request code and the empty string the developer
							// payload.
							LVATabUtilities.iabHelper.flagEndAsync();
						}
						LVATabUtilities.iabHelper.launchPurchaseFlow(LVATabUtilities.mainActivity, finalRentalProductID.toLowerCase(), 10001, purchaseFinishedListener, "");
					}
					
				});
				
				purchaseButtonLL.addView(rentalProductButton);
				
			}
		}
		
		// If getIAP or its fields fail for this product, the exception is caught and only this
		// button is left out; rental and parent buttons are unaffected.
		try{
			Log.d("BRIDENO", "Setting up buy button for this product");
			
			String buyButtonText = "Buy ";
			String productPrice = LVATabUtilities.getIAP(videoToPurchase.getProductId()).getPrice();
			String productTitle = LVATabUtilities.getIAP(videoToPurchase.getProductId()).getTitle();
			
			// With an empty price the button reads just "Buy ", without title or price.
			if (!productPrice.equals("")){
				Log.d("BRIDENO", "buyButtonText - " + buyButtonText);
				buyButtonText = buyButtonText + "'" + productTitle + "'" + " for " + productPrice;
			}
			
			TextView purchaseThisProductButton = createPurchaseButton(buyButtonText);
			
			purchaseThisProductButton.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					if (LVATabUtilities.iabHelper != null) {
						LVATabUtilities.iabHelper.flagEndAsync();
					}
					LVATabUtilities.iabHelper.launchPurchaseFlow(LVATabUtilities.mainActivity, videoToPurchase.getProductId().toLowerCase(), 10001, purchaseFinishedListener, "");
				}
				
			});
			
			purchaseButtonLL.addView(purchaseThisProductButton);
			
		}catch(Exception e){
			Log.d("BRIDENO", "This product isn't available for purchase");
			e.printStackTrace();
		}
		
		if (parentProductAvailableForPurchase){
			
			// Parent IDs arrive as one comma-separated string; an empty string splits into a
			// single empty element, which the next check treats as no parents.
			String[] parentProducts = LVATabUtilities.returnParentProductIDsForGivenProductID(videoToPurchase.getProductId()).split("\\,");
			
			if (!parentProducts[0].equals("")){
				
				for (int i = 0; i < parentProducts.length; i++){
					Log.d("BRIDENO", "parentProducts[" + i + "]");
					Log.d("BRIDENO", "parentProducts[" + i + "] - " + parentProducts[i]);
					
					String parentProductPrice = LVATabUtilities.getIAP(parentProducts[i]).getPrice();
					String parentProductTitle = LVATabUtilities.getIAP(parentProducts[i]).getTitle();
					
					String buyParentProductButtonText = "Buy '" + parentProductTitle + "' for " + parentProductPrice; 
					
					final TextView purchaseParentProductButton = createPurchaseButton(buyParentProductButtonText);
					Log.d("BRIDENO", "Buy Parent Button Text - " + buyParentProductButtonText);
					
					final String parentProductID = parentProducts[i].toLowerCase();
					
					purchaseParentProductButton.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							if (LVATabUtilities.iabHelper != null) {
								LVATabUtilities.iabHelper.flagEndAsync();
							}
							LVATabUtilities.iabHelper.launchPurchaseFlow(LVATabUtilities.mainActivity, parentProductID, 10001, purchaseFinishedListener, "");
						}
						
					});
					
					purchaseButtonLL.addView(purchaseParentProductButton);
					
				}

			}
		}

		// Portrait tests the narrower screen side and landscape the wider one, each as pixels
		// times density against 500. Example: 720 px at density 2.0 gives 1440, so the card gets a
		// fixed 800 px width; otherwise it gets 15 px margins, which requires its parent to use
		// LinearLayout params.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			
			if (narrowerValue * LVATabUtilities.getScreenDensity(LVATabUtilities.context) > 500f){ //On a large screen, use a fixed width instead
			
				Log.d("BRIDENO", "Greater than 300dp!");
	
				mainRL.getLayoutParams().width = (int) (400 * LVATabUtilities.getScreenDensity());
				
			}
			else{ //If we're on a small screen, we want to set a margin instead
				
				Log.d("BRIDENO", "Smaller than 300dp!");
				
				((LinearLayout.LayoutParams) mainRL.getLayoutParams()).setMargins(15, 15, 15, 15);
			}
			
		}else{ //Landscape
			
			// Landscape hides the thumbnail, which is why the details button is anchored to the
			// card's top left further down instead of to the thumbnail.
			thumbnail.setVisibility(View.GONE);
			
			if (widerValue * LVATabUtilities.getScreenDensity(LVATabUtilities.context) > 500f){ //On a large screen, use a fixed width instead
				
				Log.d("BRIDENO", "Greater than 300dp!");

				mainRL.getLayoutParams().width = (int) (400 * LVATabUtilities.getScreenDensity());
			}
			else{ //If we're on a small screen, we want to set a margin instead
				
				Log.d("BRIDENO", "Smaller than 300dp!");
				
				((LinearLayout.LayoutParams) mainRL.getLayoutParams()).setMargins(15, 15, 15, 15);
			}
						 
		}
		
		//We give 40dp extra on the bottom for additional breathing room
		mainRL.setPadding(0, cornerRadius, 0, (int) (40 * LVATabUtilities.getScreenDensity()));		
		fullScreenRL.setPadding(10, 10, 10, 10);
		
        ImageButton closeButton = (ImageButton) purchaseLayout.findViewById(R.id.closeButton);
		closeButton.getLayoutParams().width = closeButtonWidth;
		closeButton.getLayoutParams().height = closeButtonWidth;
		
        // A gray oval drawn at the button's own size forms the round background, and the white
        // filter tints the icon.
        final ShapeDrawable closeButtonCircle = new ShapeDrawable(new OvalShape());
        closeButtonCircle.setIntrinsicHeight(closeButtonWidth);
        closeButtonCircle.setIntrinsicWidth(closeButtonWidth);
        closeButtonCircle.getPaint().setColor(Color.parseColor("#777777")); //Gray
	        
        closeButton.setBackground(closeButtonCircle);
        
        closeButton.setColorFilter(Color.WHITE);
        closeButton.setScaleType(ScaleType.FIT_CENTER);
        // One third of the width as padding insets the icon; at 50 px that is 16 px per side,
        // leaving 18 px for the icon.
        int closeButtonPadding = closeButtonWidth / 3;
        closeButton.setPadding(closeButtonPadding, closeButtonPadding, closeButtonPadding, closeButtonPadding);
        

        closeButton.setImageResource(R.drawable.delete_filled);

        // Removes this screen by its "PurchaseScreen" tag, the same tag used after a successful
        // purchase.
        closeButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Log.d("BRIDENO", "Closing purchase fragment!");
		    	LVATabUtilities.removeFragmentFromCurrentViewPagerTab("PurchaseScreen");

			}

        });
		
        // The casts below require createRoundButton to give the button RelativeLayout params, as
        // it is added to mainRL.
        if (videoDescriptionIsNotBlank){
        	
        	ImageButton detailsButton = LVATabUtilities.createRoundButton("details", detailsButtonWidth, buttonHEX, buttonFontHEX);
			detailsButton.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
			      	
		    		// If a details screen is already loaded, going back reveals it instead of
		    		// stacking a second one; otherwise a new one gets button colors for its title
		    		// and card colors for running time and description.
		    		if (LVATabUtilities.detailsScreenAlreadyLoaded()){ //It's already on the backstack! So just pop back to it!
		    			LVATabUtilities.mainActivity.onBackPressed();
		    		}
		    		else{
			    		
						LVAFullScreenPreview2 detailsFragment = new LVAFullScreenPreview2();
						
						detailsFragment.videoToDisplay = videoToPurchase;
						detailsFragment.titleBackgroundHEX = buttonHEX; 
						detailsFragment.titleFontHEX = buttonFontHEX;
						detailsFragment.runningTimeBackgroundHEX = backgroundHEX;
						detailsFragment.runningTimeFontHEX = textHEX;
						detailsFragment.descriptionBackgroundHEX = backgroundHEX;
						detailsFragment.descriptionFontHEX = textHEX;
						
				    	LVATabUtilities.addFragmentToCurrentFragment(detailsFragment, "DetailsScreen");
		    		}
				}
	        	
	        });
			
	        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
	        	
	        	((RelativeLayout.LayoutParams) detailsButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        	((RelativeLayout.LayoutParams) detailsButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, R.id.thumbnail);
	        	// Portrait: aligning to the thumbnail's bottom with a negative bottom margin of
	        	// half the button width makes it straddle that edge; at 80 px it hangs 40 px
	        	// below, with a 40 px right margin.
	        	int detailsButtonMargin = detailsButtonWidth / 2;
				((RelativeLayout.LayoutParams) detailsButton.getLayoutParams()).setMargins(0, 0, detailsButtonMargin, -detailsButtonMargin);

	        }
	        else{
	        	//Landscape mode
	        	
	        	((RelativeLayout.LayoutParams) detailsButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        	((RelativeLayout.LayoutParams) detailsButton.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        	((RelativeLayout.LayoutParams) detailsButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
	        	((RelativeLayout.LayoutParams) detailsButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        	// Landscape moves the button to the card's top left with a left margin of half its
	        	// width.
	        	int detailsButtonMargin = detailsButtonWidth / 2;

				((RelativeLayout.LayoutParams) detailsButton.getLayoutParams()).setMargins(detailsButtonMargin, 0, 0, 0);

	        }

	        mainRL.addView(detailsButton);
        }
        
		return purchaseLayout;
		
	}
	
	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them; fields
	 * set by the caller are not carried over when it does.
	 */
	public LVAPurchaseFragment(){

	}
	
	/**
	 * Shared by every buy button: a failed or cancelled purchase is only logged, while a success
	 * stores the AlreadyMadeAPurchase flag, records the purchase under its SKU and shows a dialog
	 * whose OK removes this screen.
	 */
	IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener	= new IabHelper.OnIabPurchaseFinishedListener() {

		@Override

		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d("BRIDENO", "purchaseFinishedListener");

			if(result.isFailure()) {
				
				Log.d("BRIDENO", "Failure response " + result.getResponse() + " with message - " + result.getMessage());
				
				return;

			} else {
				Log.d("BRIDENO", "LVAFullScreenPreview Purchase Result");
				Log.d("BRIDENO", "Response - " + result.getResponse());
				Log.d("BRIDENO", "Message - " + result.getMessage());

				if (result.isSuccess()) {

					SharedPreferences settings = LVATabUtilities.mainActivity.getSharedPreferences(LVATabUtilities.mainActivity.getPackageName(),0);
					
					// commit writes synchronously, so the flag is stored before the dialog
					// appears.
					settings.edit().putBoolean("AlreadyMadeAPurchase", true).commit();
					
					LVATabUtilities.recordPurchasedProduct(purchase.getSku(), purchase);

					new AlertDialog.Builder(LVATabUtilities.mainActivity)

							.setTitle("Purchase successful!")

							.setPositiveButton("OK", new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									LVATabUtilities.removeFragmentFromCurrentViewPagerTab("PurchaseScreen");
								}

							}).show();

				}
			}
		}

	};
	
	/**
	 * Builds one full-width purchase button: a rounded rectangle in buttonHEX with centered light
	 * text in buttonFontHEX, buttonPadding inside and buttonMargin around it.
	 */
	private TextView createPurchaseButton(String buttonText){
		
		GradientDrawable buttonBackground = new GradientDrawable();
		
		buttonBackground.setColor(buttonHEX);
		
		buttonBackground.setCornerRadius(buttonCornerRadius);
		
		TextView purchaseButton = new TextView(LVATabUtilities.context);
		
		// These params must be set before the margins below, which edit this same object through
		// getLayoutParams.
		purchaseButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
	    purchaseButton.setBackground(buttonBackground);			

		purchaseButton.setTextAppearance(LVATabUtilities.context, android.R.style.TextAppearance_DeviceDefault_Small);

		purchaseButton.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		
		purchaseButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		purchaseButton.setGravity(Gravity.CENTER);
		
		purchaseButton.setTextColor(buttonFontHEX);
		
		purchaseButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		((LinearLayout.LayoutParams) purchaseButton.getLayoutParams()).setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
		
		purchaseButton.setText(buttonText);
		return purchaseButton;
		
	}

}
