/*
 * Builds the cells of a thumbnail grid whose videos, colours and tab numbers all live on the
 * owning LVAGridViewTab2, and wires each cell to the action its video calls for. getView fills in
 * the label and thumbnail, then picks one of four add*Button methods from the video's product id,
 * type and purchase flag. Each of those adds a round button through addRoundButton and sets a
 * click listener on the whole cell, which reads the position back from the cell's tag. The label
 * font size and horizontal padding are fields set in getView and read by addRoundButton, so
 * getView must run before any button is added.
 */
package com.brideno.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.brideno.SportVideosBoxingTipsandTechniques.R;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Map;

public class LVAGridViewArrayAdapter2 extends BaseAdapter{

	/**
	 * Set on each getView call from the device size category; addRoundButton sizes its button from
	 * it.
	 */
	private int labelFontSize;
	/**
	 * 8 dp in pixels, set in getView; addRoundButton also uses it as the button container's right
	 * padding.
	 */
	private int thumbnailHorizontalPadding;
	private final LVAGridViewTab2 parentGridViewTab;

	public LVAGridViewArrayAdapter2(LVAGridViewTab2 parentGridViewTab) {
	    this.parentGridViewTab = parentGridViewTab;
	}

		
	// Define a View object for creating a Grid Layout.
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

    	// Parameters of cells.
    	if (LVATabUtilities.getDeviceSizeCategory()=="small" || LVATabUtilities.getDeviceSizeCategory()=="normal" || LVATabUtilities.getDeviceSizeCategory()=="undefined") {
    		// iPhone or unknown.
    		labelFontSize=12;
    	} else {
    		// iPad.
    		labelFontSize=14;

    	}

	    LayoutInflater inflater;
    	inflater = (LayoutInflater) LVATabUtilities.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View gridItemView;
	              
	    gridItemView = inflater.inflate(R.layout.grid_item2, parent, false);
	    
	    RelativeLayout mainRelativeLayout = (RelativeLayout) gridItemView.findViewById(R.id.mainRelativeLayout);
	    
	    RelativeLayout thumbnailRL = (RelativeLayout) mainRelativeLayout.findViewById(R.id.thumbnailRL);

	    // This is the label that runs along the bottom of the thumbnail image
	    TextView textView = (TextView) gridItemView.findViewById(R.id.labelTextView);

		textView.setText(parentGridViewTab.videos[position].getDisplayName());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelFontSize);
	    textView.setTextColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ThumbnailViewLabelTextHEX",this.parentGridViewTab.viewProperties,"")));
	    
	    
	    GradientDrawable thumbnailLabelBackground = new GradientDrawable();
	    thumbnailLabelBackground.setColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ThumbnailViewLabelHEX",this.parentGridViewTab.viewProperties,"")));
	    // A 2 dp corner radius, e.g. 6 px at density 3.0.
	    thumbnailLabelBackground.setCornerRadius((int) (2 * LVATabUtilities.getScreenDensity()));
	    textView.setBackground(thumbnailLabelBackground);
	    
	    
	    // Spacing on the sides of the thumbnail image
	    thumbnailHorizontalPadding = (int) (8 * LVATabUtilities.getScreenDensity());
	    
	    thumbnailRL.setPadding(thumbnailHorizontalPadding, 0, thumbnailHorizontalPadding, 0);
	    
		final String displayName = parentGridViewTab.videos[position].getDisplayName();
		
	    final ImageView thumbnailImage = (ImageView) gridItemView.findViewById(R.id.thumbnailImage);

	    final ImageView playSymbolImage = (ImageView) gridItemView.findViewById(R.id.playSymbolImage);
	    
	    final ProgressBar loadingIcon = (ProgressBar) gridItemView.findViewById(R.id.loadingIcon);
	    // 0xbbffffff is translucent white in ARGB; SRC_ATOP tints the spinner with it.
	    loadingIcon.getIndeterminateDrawable().setColorFilter(0xbbffffff, android.graphics.PorterDuff.Mode.SRC_ATOP);
	    
	    // The spinner stays until loading completes; then it is hidden, the play symbol is shown
	    // and a 1 px grey border is drawn. The casts require thumbnailImage in grid_item2 to be a
	    // RoundedImageView.
	    ImageLoader.getInstance().displayImage("drawable://"+ parentGridViewTab.videos[position].getThumbnail(LVATabUtilities.context), thumbnailImage, new SimpleImageLoadingListener() {
	    	@Override
	    	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	    	   loadingIcon.setVisibility(View.GONE);
	    	   playSymbolImage.setVisibility(View.VISIBLE);
	    	   ((RoundedImageView)thumbnailImage).setBorderColor(Color.parseColor("#999999"));
	    	   ((RoundedImageView)thumbnailImage).setBorderWidth(1.0F);
	    	}
	    });

	    // Runs once the view has been measured and only logs the width and 0.58 times it; no size
	    // is changed here.
	    thumbnailImage.post(new Runnable(){ 
          public void run(){
              Log.d("BRIDENO",""+displayName);
              Log.d("BRIDENO","Measured width - "+thumbnailImage.getMeasuredWidth());
              Log.d("BRIDENO","Height set - "+(int)(0.58*thumbnailImage.getMeasuredWidth()));
          }
      });
	    
	    // A free goToAnotherView video gets the navigation button, and a free video of any other
	    // type except openPDF or openMP3 gets play. Free PDFs and MP3s fall to the else branch and
	    // are handled like paid ones.
	    if (parentGridViewTab.videos[position].getProductId().equals("free") && parentGridViewTab.videos[position].getVideoType().equals("goToAnotherView")) {
			// A free video that goes to another view gets the "go to another view" button
	    	this.addGoToAnotherViewButton(mainRelativeLayout, position);
		} else if (parentGridViewTab.videos[position].getProductId().equals("free") && !parentGridViewTab.videos[position].getVideoType().equals("openPDF") && !parentGridViewTab.videos[position].getVideoType().equals("openMP3")) {
			// Other free videos, except PDFs and MP3s, get the play button
	    	this.addPlayVideoButton(mainRelativeLayout, position);
		} else {
			// Otherwise display a different button based on the video's product Id and purchase status.
			if (parentGridViewTab.videos[position].getVideoType().equals("goToAnotherView")) {
	    		// If the video type is "Go to another view" just add the go to another view button
		    	this.addGoToAnotherViewButton(mainRelativeLayout, position);
			} else if (parentGridViewTab.videos[position].getVideoType().equals("openPDF") || parentGridViewTab.videos[position].getVideoType().equals("openMP3")) {
				if (parentGridViewTab.videos[position].getPurchased()) {
		    		this.addDownloadPDFMP3Button(mainRelativeLayout, position);
				} else {
		    		this.addPurchaseButton(mainRelativeLayout, position);
				}
		    } else if (parentGridViewTab.videos[position].getVideoType().equals("buyBundle") || parentGridViewTab.videos[position].getVideoType().equals("BuyAll")) {
				// A purchased bundle gets no button and no listener, so its cell has no position
				// tag.
				if (!parentGridViewTab.videos[position].getPurchased()) {
		    		this.addPurchaseButton(mainRelativeLayout, position);
				}
			} else {
				if (parentGridViewTab.videos[position].getPurchased()) {
		    		this.addPlayVideoButton(mainRelativeLayout, position);
				} else {
		    		this.addPurchaseButton(mainRelativeLayout, position);
				}
			}
	    }
		    
	    return gridItemView;
	}

	
	/**
	 * A tap opens a sub-tab only for the filenames "Video With Chapter List" or "List View"; any
	 * other filename does nothing.
	 */
	public void addGoToAnotherViewButton(RelativeLayout mainRL, int position) {

		addRoundButton(mainRL, position, "goToAnotherView");
		mainRL.setOnClickListener(new OnClickListener() {	 
			 
			  @Override
			  public void onClick(View v) {
				  
				  // Reads the Integer position that addRoundButton stored in the tag; unboxing
				  // needs that tag to be present.
				  int itemClicked = (int) v.getTag();
				  
				  Log.d("BRIDENO","Main RL Clicked! Tag - "+itemClicked);
				  
				  if (parentGridViewTab.videos[itemClicked].getFilename().equals("Video With Chapter List")) {
					  Log.d("BRIDENO","Open Video With Chapter List!");
					  
					  LVAGridChaptersTab subTab = new LVAGridChaptersTab();
					  						
					  // A subTabNumber of -1 means this grid is a top-level tab: the clicked item
					  // becomes the sub-tab and the sub-sub-tab is reset to -1. Otherwise the
					  // current sub-tab is kept and the item becomes the sub-sub-tab.
					  if (parentGridViewTab.subTabNumber == -1) {
							LVATabUtilities.subTabBeingDisplayed = itemClicked;
							LVATabUtilities.subSubTabBeingDisplayed = -1;
							
							subTab.setTabPosition(parentGridViewTab.tabNumber);
							subTab.setSubTabNumber(itemClicked);
							subTab.setSubSubTabNumber(-1);
							
							LVATabUtilities.addFragmentToCurrentFragment(subTab, "");
					  } else {
							LVATabUtilities.subSubTabBeingDisplayed = itemClicked;
							
							subTab.setTabPosition(parentGridViewTab.tabNumber);
							subTab.setSubTabNumber(parentGridViewTab.subTabNumber);
							subTab.setSubSubTabNumber(itemClicked);
							
							LVATabUtilities.addFragmentToCurrentFragment(subTab, "");
					  }
					  	
						// The main video is handed to the chapters tab after the fragment has been
						// added.
						subTab.setMainVideoDetails(parentGridViewTab.videos[itemClicked]);
			  
				  } else if (parentGridViewTab.videos[itemClicked].getFilename().equals("List View")) {
					  Log.d("BRIDENO","Open Grid All Tab!");
					  
					  // Uses the same numbering as the chapters branch, but opens the grid-all tab
					  // without passing a main video.
					  LVAGridAllTab subTab = new LVAGridAllTab();
					  						
					  if (parentGridViewTab.subTabNumber == -1) {
							LVATabUtilities.subTabBeingDisplayed = itemClicked;
							LVATabUtilities.subSubTabBeingDisplayed = -1;
							
							subTab.setTabPosition(parentGridViewTab.tabNumber);
							subTab.setSubTabNumber(itemClicked);
							subTab.setSubSubTabNumber(-1);
							
							LVATabUtilities.addFragmentToCurrentFragment(subTab, "");
					  } else {
							LVATabUtilities.subSubTabBeingDisplayed = itemClicked;
							
							subTab.setTabPosition(parentGridViewTab.tabNumber);
							subTab.setSubTabNumber(parentGridViewTab.subTabNumber);
							subTab.setSubSubTabNumber(itemClicked);
							
							LVATabUtilities.addFragmentToCurrentFragment(subTab, "");
					  }
				  
				  }
			  }
			});
	}
	
	/**
	 * Adds the round button of kind in the ThumbnailView colours at the bottom of the cell. The
	 * button passes its taps to the cell, whose click listener reads the position from the tag.
	 */
	private void addRoundButton(RelativeLayout mainRL, int position, String kind) {

		// The button diameter is three label font sizes: 12*3 at density 2.0 gives 72 px, and the
		// bottom padding below is 0.3*72 = 21.6, cast to 21 px.
		int roundButtonWidth =(int) (labelFontSize * 3 * LVATabUtilities.getScreenDensity());
		
		ImageButton roundButton = LVATabUtilities.createRoundButton(kind, roundButtonWidth, Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ThumbnailViewButtonHEX",this.parentGridViewTab.viewProperties,"")) , Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ThumbnailViewButtonTextHEX",this.parentGridViewTab.viewProperties,""))); 
		roundButton.setClickable(false);
		
		RelativeLayout buttonContainer = new RelativeLayout(LVATabUtilities.context);
    	// The container spans the cell's width and is pinned to its bottom.
    	buttonContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
    	((LayoutParams)buttonContainer.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	
    	
    	buttonContainer.setPadding(0,0,thumbnailHorizontalPadding,(int)(0.3*roundButtonWidth));
    	buttonContainer.addView(roundButton);
    	
		mainRL.addView(buttonContainer);
	
		// The tag goes on mainRL itself, the same view the add*Button methods attach their
		// listeners to.
		mainRL.setTag(position);
	}
	
	/** A downloaded video plays from its file; otherwise the user chooses to stream or download it. */
	public void addPlayVideoButton(RelativeLayout mainRL, int position) {
		addRoundButton(mainRL, position, "play");
		mainRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final int itemClicked = (int) v.getTag();
				// Set before any branch runs, since playVideoFromFile and downloadVideo are called
				// without an index.
				LVAGridViewTab2.indexOfVideoToPlay = itemClicked;

				// Only status 2 skips the dialog; every other status asks the user.
				if (parentGridViewTab.isVideoDownloaded(itemClicked) == 2) {
					parentGridViewTab.playVideoFromFile();
					return;
				}
				// Stream, Download and Cancel map to the negative, neutral and positive buttons;
				// Cancel has no listener and only dismisses the dialog.
				new AlertDialog.Builder(LVATabUtilities.mainActivity).setTitle("Would you like to stream or download this video?").setNegativeButton("Stream", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						LVATabUtilities.playVideo(LVATabUtilities.mainActivity, parentGridViewTab.videos[itemClicked].getFilename(), "0");
					}
				}).setNeutralButton("Download", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						parentGridViewTab.downloadVideo();
					}
				}).setPositiveButton("Cancel", null).show();
			}
		});
	}
	
	public void addPurchaseButton(RelativeLayout mainRL, int position) {
		addRoundButton(mainRL, position, "purchase");
		mainRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The video is looked up from the tag at tap time, and its product id plus the
				// four ThumbnailView colours are passed to the purchase flow.
				LVAVideo video = parentGridViewTab.videos[(int) v.getTag()];
				Map<String, String> viewProperties = parentGridViewTab.viewProperties;
				LVATabUtilities.purchaseVideo(video.getProductId(), parentGridViewTab.purchaseFinishedListener, video,
						Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ThumbnailViewButtonHEX", viewProperties, "")),
						Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ThumbnailViewButtonTextHEX", viewProperties, "")),
						Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ThumbnailViewLabelHEX", viewProperties, "")),
						Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ThumbnailViewLabelTextHEX", viewProperties, "")));
			}
		});
	}
	
	/** A bought PDF or MP3 is fetched first; once on the device, a PDF opens in a viewer and an MP3 plays. */
	public void addDownloadPDFMP3Button(RelativeLayout mainRL, int position) {
		// PDFs and MP3s reuse the goToAnotherView button style.
		addRoundButton(mainRL, position, "goToAnotherView");
		mainRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int itemClicked = (int) v.getTag();
				LVAGridViewTab2.indexOfVideoToPlay = itemClicked;
				LVAVideo video = parentGridViewTab.videos[itemClicked];

				// Any status other than 2 starts a download; only on a later tap, once the status
				// is 2, does the PDF open or the MP3 play.
				if (parentGridViewTab.isVideoDownloaded(itemClicked) != 2) {
					parentGridViewTab.downloadVideo();
				} else if (video.getVideoType().equals("openMP3")) {
					parentGridViewTab.playVideoFromFile();
				} else {
					LVATabUtilities.openDownloadedPDF(LVATabUtilities.mainActivity, video);
				}
			}
		});
	}

	@Override
	public int getCount() {
		// The count follows the owning tab's videos array and is read on each call.
		return parentGridViewTab.videos.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
}
