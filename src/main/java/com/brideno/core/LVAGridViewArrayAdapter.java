/*
 * Lays out a grid of video thumbnails, one cell per video, sizing each image from pixel dimensions
 * in the view property map scaled by screen density. The device size category picks between the
 * iPhone and iPad width, height and font settings, and an optional scale factor shortens images on
 * smaller devices. Each cell may carry a white label and loads its thumbnail through Universal
 * Image Loader. It also gets a lock icon in its bottom-right corner when the video is neither free
 * nor purchased.
 */
package com.brideno.core;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.SportVideosBoxingTipsandTechniques.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

public class LVAGridViewArrayAdapter extends BaseAdapter{

	private final Context context;
	private final LVAVideo[] videos;
	private final int screenHeight;
	private final int screenWidth;
	private Map<String,String> viewProperties;
	
	public LVAGridViewArrayAdapter(Context context, LVAVideo[] videos, 
									int screenWidth, int screenHeight, Map<String, String> viewProperties) {
		
	    this.context = context;
	    this.videos = videos;
		this.screenHeight = screenHeight;
		this.screenWidth = screenWidth;
	    this.viewProperties = viewProperties;
	}

	@Override
	public int getCount() {
		// The count comes from the videos array; getItem and getItemId return fixed values, so
		// callers can identify a cell only by its position.
		return videos.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	

	// Define a View object for creating a Grid Layout.
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

    	// Parameters of cells.
		int fontSize;
		int cellWidth;
		int cellHeight;
    	if (LVATabUtilities.getDeviceSizeCategory()=="small" || LVATabUtilities.getDeviceSizeCategory()=="normal" || LVATabUtilities.getDeviceSizeCategory()=="undefined") {
    		// iPhone or unknown.
    		fontSize=14;
    		// The imageViewScaleFactor makes the images shorter so that the labels fit into the cells.
    		double imageViewScaleFactor=1.0;
    		try {
    			// Double.parseDouble throws NullPointerException when the key is absent; that is
    			// caught, so the factor stays 1.0.
    			imageViewScaleFactor = Double.parseDouble(this.viewProperties.get("ImageViewScaleFactor"));
    		} catch (java.lang.NullPointerException e) {
    			// Do nothing.
    		}
    		// Multiply by screen density below, which preserves the size on high density screens.
    		cellWidth = (int) (Integer.parseInt(this.viewProperties.get("CellWidthiPhone"))* parent.getResources().getDisplayMetrics().density + 0.5f);
    		// Example: CellHeightiPhone 100 at density 2.0 with factor 0.8 gives 100*2.0*0.8+0.5 =
    		// 160.5, cast to 160 px. The width and height keys are parsed with no fallback, so
    		// they must be present integer strings.
    		cellHeight = (int) (Integer.parseInt(this.viewProperties.get("CellHeightiPhone"))* parent.getResources().getDisplayMetrics().density * imageViewScaleFactor+ 0.5);
    	} else {
    		// iPad.
    		fontSize=16;
    		cellWidth = (int) (Integer.parseInt(this.viewProperties.get("CellWidthiPad"))* parent.getResources().getDisplayMetrics().density + 0.5f);
    		cellHeight = (int) (Integer.parseInt(this.viewProperties.get("CellHeightiPad"))* parent.getResources().getDisplayMetrics().density + 0.5f);
    	}

	    LayoutInflater inflater;
    	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View gridItemView;
	              
	    gridItemView = inflater.inflate(R.layout.grid_item, parent, false);
	    
	    TextView textView = (TextView) gridItemView.findViewById(R.id.label);

        // Labels show when ShowCellLabels is absent or exactly "True"; any other value, including
        // "true", leaves the label empty.
        if (this.viewProperties.get("ShowCellLabels")==null || this.viewProperties.get("ShowCellLabels").equals("True")) {
		    textView.setText(videos[position].getDisplayName());
	        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		    // The label has a fixed 40 dp height, e.g. 40*2.0+0.5 = 80.5, cast to 80 px at density
		    // 2.0.
		    textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (40 * parent.getResources().getDisplayMetrics().density + 0.5f)));
		    textView.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.TOP);	// Text centered and at top
		    textView.setTextColor(Color.parseColor("#FFFFFF"));

	    } else {
	       	textView.setText("");   	
	    }
	    
	    ImageView imageView = (ImageView) gridItemView.findViewById(R.id.logo);
	    imageView.setScaleType(ScaleType.FIT_CENTER);
	    imageView.getLayoutParams().width=cellWidth;
	    imageView.getLayoutParams().height=cellHeight;
	    
	    ImageLoader.getInstance().displayImage("drawable://"+ videos[position].getThumbnail(parent.getContext()), imageView);

	    int borderPadding = 1;	
	    imageView.setPadding(borderPadding, borderPadding, borderPadding, borderPadding);

	    imageView.setBackgroundColor(Color.TRANSPARENT);
	    

	    // The overlay is made 2% taller than the image: a 160 px image gives 163.2, cast to 163
	    // px.
	    RelativeLayout progressViewLayout = (RelativeLayout) gridItemView.findViewById(R.id.progressViewLayout);
	    // This 1.02 is for the padding, which you don't want here.
	    progressViewLayout.getLayoutParams().height = (int) (imageView.getLayoutParams().height*1.02);

	    TextView downloadingLabel = (TextView) gridItemView.findViewById(R.id.downloadingLabel);
	    // For the white label - "Downloading...".
	    downloadingLabel.setPadding(0, 15, 0, 0);
	    downloadingLabel.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.TOP);	// Text centered and at top
	    downloadingLabel.setTextColor(Color.parseColor("#EEEEEE"));

	    // Add a lock over the cells that are not accessible.
	    Boolean free = videos[position].getProductId().equals("free");
	    Boolean purchased = videos[position].getPurchased();
	    	    
	    // Only videos that are neither free nor purchased get the lock; a free video never does,
	    // whatever its purchase flag. getProductId must not return null, since equals is called on
	    // it.
	    if (!free && !purchased) {
	    	Log.d("BRIDENO","Adding lock!");
	        RelativeLayout gridItemRL = (RelativeLayout) gridItemView.findViewById(R.id.gridItemRL);
	        RelativeLayout lockRL = new RelativeLayout(context);
	    	// The lock is 15% of cell width, clamped to 25..50 px: width 300 gives 45, width 100
	    	// gives 15 raised to 25, and width 400 gives 60 cut to 50.
	    	int lockWidthAndHeight = (int)(cellWidth * 0.15);
	    	lockWidthAndHeight = Math.min(lockWidthAndHeight, 50);
	    	lockWidthAndHeight = Math.max(lockWidthAndHeight, 25);
	    	lockRL.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
	    	lockRL.setGravity(Gravity.BOTTOM+Gravity.RIGHT);
	    	// Half the lock size on each side, e.g. 22 px for a 45 px lock, insets it from the
	    	// bottom-right corner where the gravity places it.
	    	int lockRLPadding = (int)(0.5*lockWidthAndHeight);
	    	lockRL.setPadding(lockRLPadding, lockRLPadding, lockRLPadding, lockRLPadding);
	        ImageView lockIV = new ImageView(context);
	        // The lock drawable is looked up by name in the app's own package, so a drawable named
	        // lock_white must exist there.
	        lockIV.setImageDrawable(context.getResources().getDrawable(context.getResources().getIdentifier("lock_white", "drawable", context.getPackageName())));
	        
	        lockIV.setLayoutParams(new RelativeLayout.LayoutParams(lockWidthAndHeight,lockWidthAndHeight));

	        lockRL.addView(lockIV);

	        // Added last, the full-size overlay sits above the other children of the cell layout.
	        gridItemRL.addView(lockRL);
	    }	    
	    
	    return gridItemView;
	}

}
