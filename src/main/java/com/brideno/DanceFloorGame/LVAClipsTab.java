/*
 * Lists the "clips" data as rows with a play icon and plays the tapped clip from its start. The
 * array loaded in onCreateView is read again by both the adapter and the click listener by
 * position, so row positions and array indices always agree.
 */
package com.brideno.DanceFloorGame;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brideno.SportVideosBoxingTipsandTechniques.R;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.LVAVideo;

/**
 * SecondaryScreen's clips (raw/clips: Video{i}DisplayName, Video{i}Filename): a tap plays the
 * chosen clip.
 */
public class LVAClipsTab extends Fragment {
	/**
	 * Reloaded on every onCreateView; row positions index straight into it.
	 */
	LVAVideo[] clips;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		clips = LVATabUtilities.getTabData("clips");
		Log.d("BRIDENO", "LVAClipsTab - " + clips.length + " clips");

		ListView listView = new ListView(getActivity());
		listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		listView.setBackgroundColor(Color.parseColor("#2E2E2E"));
		listView.setAdapter(new ArrayAdapter<LVAVideo>(getActivity(), R.layout.list_item, clips) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when the list offers one and inflates only otherwise; the
				// icon and text are set again either way.
				View row = convertView != null ? convertView : inflater.inflate(R.layout.list_item, parent, false);
				((ImageView) row.findViewById(R.id.logo)).setImageResource(android.R.drawable.ic_media_play);
				TextView label = (TextView) row.findViewById(R.id.label);
				label.setText(clips[position].getDisplayName());
				label.setTextColor(Color.WHITE);
				return row;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d("BRIDENO", "LVAClipsTab - playing " + clips[position].getDisplayName());
				// Entry time "0" starts the clip at its beginning.
				LVATabUtilities.playVideo(getActivity(), clips[position].getFilename(), "0");
			}
		});
		return listView;
	}
}
