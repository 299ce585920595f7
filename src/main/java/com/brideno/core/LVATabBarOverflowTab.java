/*
 * Shows a white list of overflow tabs and, on a tap, displays the matching tab fragment in the
 * overflow container, offsetting the tap index by five into the shared fragments array. The static
 * index of the shown tab is later used to forward button touches to that fragment, which may be an
 * LVAGridAllTab or an LVAGridChaptersTab.
 */
package com.brideno.core;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.brideno.SportVideosBoxingTipsandTechniques.R;

public class LVATabBarOverflowTab extends Fragment {
	
	ListView listView;
	
	/**
	 * Static and shared by all instances; -1 until a list item has been tapped.
	 */
	private static int overflowTabBeingDisplayed = -1;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Log.d("BRIDENO", "LVATabBarOverflowTab onCreateView");
		
		DisplayMetrics displaymetrics = container.getContext().getResources().getDisplayMetrics();
	    int screenWidth = displaymetrics.widthPixels;
		
	    RelativeLayout tabBarOverflowTab = new RelativeLayout(container.getContext());
	    tabBarOverflowTab.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	    
	    tabBarOverflowTab.setBackgroundColor(Color.WHITE);
	    
	    // Ten percent of the screen width, e.g. 108 px on a 1080 px screen, applied left, top and
	    // right but not at the bottom.
	    int padding = (int) (screenWidth * .1);
	    
	    tabBarOverflowTab.setPadding(padding, padding, padding, 0);
	    
	    
	    listView = new ListView(container.getContext());
	    
        listView.setAdapter(new LVATabBarOverflowTabAdapter(getActivity()));

        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                
        		Log.d("BRIDENO", "Clicked " + position + "!");
        			
        		overflowTabBeingDisplayed = position;
        		
        		//Overflow tabs start after the first five tab fragments
        		try{
        		// The fragment is removed first so it can be added again under the "OverflowTab"
        		// tag; the add joins the back stack, so back returns to the list.
        		getFragmentManager().beginTransaction().remove(LVATabUtilities.fragments[position+5]).commit();
        		getFragmentManager().beginTransaction().add(R.id.overflowContainer, LVATabUtilities.fragments[position+5], "OverflowTab").addToBackStack(null).commit();
        		}catch (Exception e){
        			e.printStackTrace();
        		}
        		
            }
        });
        
	    tabBarOverflowTab.addView(listView);
	    
	    return tabBarOverflowTab;
	    
	}
	
	public void handleButtonTouch(View touchedView){
		Log.d("BRIDENO", "LVAGridAllTab handleButtonTouch");
		
		// Only one cast can match, so the other throws a ClassCastException that is caught and
		// logged; both attempts always run.
		try{
		((LVAGridAllTab) LVATabUtilities.fragments[overflowTabBeingDisplayed+5]).handleButtonTouch(touchedView);
		}catch(Exception e){
			Log.d("BRIDENO", "LVATabBarOverflowTab handleButton Touch - Tab being displayed is not a LVAGridAllTab");
			e.printStackTrace();
		}
		
		try{
			((LVAGridChaptersTab) LVATabUtilities.fragments[overflowTabBeingDisplayed+5]).handleButtonTouch(touchedView);
			}catch(Exception e){
				Log.d("BRIDENO", "LVATabBarOverflowTab handleButton Touch - Tab being displayed is not a LVAGridChaptersTab");
				e.printStackTrace();
			}
	}
	
}
