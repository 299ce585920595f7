/*
 * Lists the apps named in res/raw/other_apps and opens a chosen app's store page. The tab's
 * properties file, chosen by tabNumber, supplies the row text and background colours, falling back
 * to the app properties and then to fixed defaults. Names and package ids sit in two parallel
 * lists, so a tapped row's position picks its package.
 */
package com.brideno.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brideno.SportVideosBoxingTipsandTechniques.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The "Other Apps" tab: other apps (raw/other_apps: App{i}Name, App{i}PackageName), each opening
 * its store page.
 */
public class LVAOtherAppsTab extends LVAFragment {
	/**
	 * Set through setTabPosition before the view is made; it selects properties_tab{n}.
	 */
	int tabNumber;
	public List<String> appNames = new ArrayList<String>();
	public List<String> appPackages = new ArrayList<String>();

	public void setTabPosition(int tabNumber) {
		this.tabNumber = tabNumber;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("BRIDENO", "LVAOtherAppsTab onCreateView - tab " + tabNumber);
		// -1, -1 select the tab level itself, not a submenu.
		Map<String, String> viewProperties = LVATabUtilities.getTabProperties(tabNumber, -1, -1);
		Map<String, String> apps = LVATabUtilities.readPropertiesFile("other_apps");
		// Emptied because onCreateView can run again for the same fragment, which would otherwise
		// list every app twice.
		appNames.clear();
		appPackages.clear();
		// Reading stops at the first missing App{i}Name, so a gap in the numbering ends the list.
		for (int i = 0; apps.get("App" + i + "Name") != null; i++) {
			appNames.add(apps.get("App" + i + "Name"));
			appPackages.add(apps.get("App" + i + "PackageName"));
		}

		final int cellTextColour = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellTextHEX", viewProperties, "#222222"));

		View view = inflater.inflate(R.layout.fragment_other_apps, container, false);
		view.setBackgroundColor(Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("GridViewCellHEX", viewProperties, "#FFFFFF")));
		ListView listView = (ListView) view.findViewById(R.id.otherAppsList);
		// The tab strip sits over the bottom of the content.
		listView.setPadding(0, 0, 0, LVATabUtilities.getTabBarHeight());
		// With clipping off, rows scroll under the strip while the bottom padding still lets the
		// last row scroll clear of it.
		listView.setClipToPadding(false);
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.other_apps_tab_item, appNames) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView != null ? convertView : inflater.inflate(R.layout.other_apps_tab_item, parent, false);
				TextView label = (TextView) row.findViewById(R.id.label);
				label.setText(appNames.get(position));
				label.setTextColor(cellTextColour);
				return row;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openStorePage(position);
			}
		});
		return view;
	}

	public void openStorePage(int position) {
		Log.d("BRIDENO", "LVAOtherAppsTab - opening store page of " + appPackages.get(position));
		try {
			// The market: scheme is handled by an installed store app; when there is none,
			// ActivityNotFoundException is caught, so the tap only logs.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackages.get(position))));
		}
		catch (ActivityNotFoundException e) {
			Log.d("BRIDENO", "LVAOtherAppsTab - no store app");
		}
	}
}
