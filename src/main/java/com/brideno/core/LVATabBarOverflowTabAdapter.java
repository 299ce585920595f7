/*
 * Supplies the rows of the tab bar's overflow list, one for each configured tab past those shown
 * in the bar. The constructor counts the consecutive "TabNType" app properties once, and getCount
 * reports the size derived from that count. getView maps each list position back to a tab index
 * and fills an inflated row with that tab's tinted icon and its name.
 */
package com.brideno.core;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideno.SportVideosBoxingTipsandTechniques.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class LVATabBarOverflowTabAdapter extends ArrayAdapter<String> {
	private final Context context;
	private int numberOfOverflowItems = 0;
	
  public LVATabBarOverflowTabAdapter (Context context) {
    super(context, R.layout.overflow_item);
    int counter = 0;
    // Counting stops at the first missing index, so tabs must be numbered from Tab0 without gaps.
    while(LVATabUtilities.getAppProperty("Tab" + counter + "Type") != null) {
    	counter++;
    }
    // Tabs beyond the first 5 visible in the tab bar go into the overflow list
    numberOfOverflowItems = counter - 5 + 1;
    Log.d("BRIDENO","LVATabOverflowTabAdapter numberOfOverflowItems - " + numberOfOverflowItems);
    this.context = context;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
  	Log.d("BRIDENO","LVATabBarOverflowTabAdapter getView " + position);
  	View rowView = null;
  	try {
  		LayoutInflater inflater = (LayoutInflater) this.context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      rowView = inflater.inflate(R.layout.list_item, parent, false);
      
      // This reverses the count above: position 0 maps to tab 4, so with seven tabs the rows show
      // tabs 4, 5 and 6.
      Integer tabNumber = position + 5 - 1;
      
      ImageView imgLogo = (ImageView) rowView.findViewById(R.id.logo);
      // The image property is cut at its first dot to get a drawable resource name, and the
      // resolved resource id is passed to the image loader as a drawable URI.
      ImageLoader.getInstance().displayImage("drawable://" + context.getResources().getIdentifier(LVATabUtilities.getAppProperty("Tab" + tabNumber.toString() + "Image").split("\\.")[0], "drawable", context.getPackageName()), imgLogo);
      imgLogo.setColorFilter(Color.parseColor(LVATabUtilities.getAppProperty("TabBarTintHEX")));
   
      TextView tvLabel = (TextView) rowView.findViewById(R.id.label);
      tvLabel.setText(LVATabUtilities.getAppProperty("Tab" + tabNumber.toString() + "Name"));
      tvLabel.setVisibility(View.VISIBLE);
  	} catch (Exception ex) {
  		ex.printStackTrace();
  	  LayoutInflater inflater = (LayoutInflater) this.context
  	      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  	  rowView = inflater.inflate(R.layout.list_item, parent, false);
  	}
    
    return rowView;
  }
  
  @Override
  public int getCount() {
    return numberOfOverflowItems;
  }
}
