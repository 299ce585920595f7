/*
 * Builds one rounded, coloured row for each chapter of a video, with a status icon at the side.
 * The adapter's own string items are only placeholders sized to the chapter array. getView reads
 * each chapter's name and download state straight from the videos array and takes its colours from
 * the view property map. Each icon's tag encodes the row position and the action a tap should
 * trigger.
 */
package com.brideno.core;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.SportVideosBoxingTipsandTechniques.R;

import java.util.Map;

public class LVAGridChaptersArrayAdapter extends ArrayAdapter<String> {

	  private final Context context;
	  private final LVAVideo[] videos;	// The chapters for display.
	  private int screenHeight;
	  private int screenWidth;
	  Map<String,String> viewProperties;
	  private Boolean purchased;
	  private Boolean singleFullVideo;
	  
	  public LVAGridChaptersArrayAdapter(Context context, LVAVideo[] videos, 
			  					   int screenWidth, int screenHeight, Map<String, String> viewProperties,Boolean purchased) {
		// ArrayAdapter takes its count from this array, so an array of nulls with one slot per
		// chapter makes getCount equal videos.length without storing any strings.
		super(context, R.layout.list_item_no_image, new String[videos.length]);		
	    this.context = context;

	    this.videos = videos;
		this.screenHeight = screenHeight;
		this.screenWidth = screenWidth;
	    this.viewProperties = viewProperties;
	    this.purchased = purchased;
	    
		// Computed once from the whole chapter array; getView uses it to choose between a plain
		// play/purchase icon and per-chapter download state.
		singleFullVideo = LVATabUtilities.singleFullVideo(videos);
	  }
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    					 
	    View rowView;
	    // A fresh row is inflated on every call, so margins and padding set below never carry over
	    // from another position.
	    rowView = inflater.inflate(R.layout.grid_chapters_item_no_image, parent, false);

	    RelativeLayout innerRelativeLayout = (RelativeLayout) rowView.findViewById(R.id.innerRelativeLayout);
	    // With a single chapter, position 0 is also the last, and only this first branch runs, so
	    // that row gets the top margin but no bottom padding.
	    if (position==0 && parent.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
	    	// Put a margin at the top if you're in landscape mode, not needed in portrait mode.
	        RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)innerRelativeLayout.getLayoutParams();
	        // Converts 20 dp to pixels with rounding: at density 2.0, 20*2.0+0.5 = 40.5, cast to
	        // 40 px.
	        relativeParams.setMargins(0, (int) (20 * parent.getResources().getDisplayMetrics().density + 0.5f), 0, 0);
	    } else if (position==(videos.length-1) && parent.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
	    	// The last landscape row is padded at the bottom by the tab bar height plus 20 px,
	    	// e.g. a 96 px bar gives 116 px.
	    	int padY = LVATabUtilities.getTabBarHeight()+20;
	    	rowView.setPadding(0, 0, 0, padY);
	    }

	    // Set the text for the label.
	    TextView textView = (TextView) rowView.findViewById(R.id.label);
	    textView.setText(videos[position].getDisplayName());

	    // One percent of screen height, rounded: a 1920 px screen gives 19, so the label's left
	    // padding is 38 px.
	    int textPadding = (int)Math.round(screenHeight*0.01);
	    textView.setPadding(textPadding*2, 2, 0, 2);
	    
	    // The property must resolve to a string Color.parseColor accepts, such as "#336699", or
	    // parseColor throws.
	    int cellTextColor = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewCellTextHEX",this.viewProperties,""));
	    textView.setTextColor(cellTextColor);
	    
	    // Change background color, roundedCornerGradient version.
	    int cellColor = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewCellHEX",this.viewProperties,""));
	    // Both gradient stops use the same colour, so the drawable is a solid fill; it is used for
	    // its corner radius.
	    int colors[] = {cellColor, cellColor};
	    
	    // Build gradient       Direction,     Color
	    GradientDrawable roundedCornerGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
	    
	    // At density 3.0 the 27 dp radius is 27*3.0+0.5 = 81.5, cast to 81 px.
	    roundedCornerGradientDrawable.setCornerRadius((int) (27F * parent.getResources().getDisplayMetrics().density + 0.5));
	    
	    innerRelativeLayout.setBackgroundDrawable(roundedCornerGradientDrawable);
	    	    
	    ImageView downloadSymbol = (ImageView) rowView.findViewById(R.id.downloadSymbol);
	    if (singleFullVideo) {
	    	downloadSymbol.setImageResource(R.drawable.ic_action_play_no_transparency);
	    	if (purchased) {
		    	// Tags take the form "position|action", e.g. "3|play" for the fourth chapter.
		    	downloadSymbol.setTag(position+"|play");
	    	} else {
		    	downloadSymbol.setTag(position+"|purchase");
	    	}
	    	

	    } else {
	    	downloadSymbol.setVisibility(View.VISIBLE);
	    	if (purchased) {
	    		// Only status 2 gets the play-from-file icon; status 4 and every other value fall
	    		// back to the download icon with 10 px left padding.
	    		int videoStatus = videos[position].isDownloaded(context);
	    		if (videoStatus == 4) {
		    		downloadSymbol.setImageResource(R.drawable.ic_action_download_no_transparency);	    			
			    	downloadSymbol.setTag(position+"|download");
			    	downloadSymbol.setPadding(10, 0, 0, 0);
	    		} else if (videoStatus == 2) {
		    		downloadSymbol.setImageResource(R.drawable.ic_action_play_no_transparency);
		    		downloadSymbol.setTag(position+"|playfromfile");
	    		} else {
		    		downloadSymbol.setImageResource(R.drawable.ic_action_download_no_transparency);
			    	downloadSymbol.setTag(position+"|download");
			    	downloadSymbol.setPadding(10, 0, 0, 0);	    			
	    		}
	    	} else {
	    		// Unpurchased chapters show the play icon but are tagged for purchase.
	    		downloadSymbol.setImageResource(R.drawable.ic_action_play_no_transparency);
		    	downloadSymbol.setTag(position+"|purchase");
	    	}
	    }

	    return rowView;
	  }
}
