/*
 * Reads the extras properties each time the view is built into two parallel lists of titles and
 * links, shows the titles, and on a tap opens the link or shares the app. The share text is built
 * from setShareMessage and setShareLink; if they were not called, it reads "null null".
 */
package com.brideno.core;

import android.app.Fragment;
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
 * SecondaryScreen's extras (raw/extras: Extra{i}Title, optional Extra{i}Link): an extra with a link
 * opens it, one without shares the app with the given message and link.
 */
public class LVAExtrasTab extends Fragment {
	/**
	 * Joined to shareLink with one space to form the share text.
	 */
	String shareMessage;
	String shareLink;
	List<String> titles = new ArrayList<String>();
	List<String> links = new ArrayList<String>();

	public void setShareMessage(String shareMessage) {
		this.shareMessage = shareMessage;
	}

	public void setShareLink(String shareLink) {
		this.shareLink = shareLink;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Map<String, String> extras = LVATabUtilities.readPropertiesFile("extras");
		// Cleared first so a rebuilt view does not list the extras twice.
		titles.clear();
		links.clear();
		// Numbering starts at 0 and stops at the first missing title: with Extra0Title and
		// Extra2Title only, just Extra0 is listed.
		for (int i = 0; extras.get("Extra" + i + "Title") != null; i++) {
			titles.add(extras.get("Extra" + i + "Title"));
			// The link may be null; adding it anyway keeps links aligned index by index with
			// titles.
			links.add(extras.get("Extra" + i + "Link"));
		}

		ListView listView = new ListView(getActivity());
		listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		listView.setBackgroundColor(Color.parseColor("#2E2E2E"));
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.list_item_extras, titles) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView != null ? convertView : inflater.inflate(R.layout.list_item_extras, parent, false);
				((TextView) row.findViewById(R.id.label)).setText(titles.get(position));
				return row;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openExtra(position);
			}
		});
		return listView;
	}

	public void openExtra(int position) {
		Log.d("BRIDENO", "LVAExtrasTab - " + titles.get(position));
		// A null link selects the share branch below.
		if (links.get(position) != null) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(links.get(position))));
		}
		else {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, shareMessage + " " + shareLink);
			// The chooser is titled with the tapped extra's title.
			startActivity(Intent.createChooser(share, titles.get(position)));
		}
	}
}
