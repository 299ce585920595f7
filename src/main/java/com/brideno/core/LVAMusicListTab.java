/*
 * Reads res/raw/music into two parallel lists of titles and file names and shows the titles in a
 * list. A tap goes to playOrStopTrack, which stops any current track and, unless the tapped row
 * was the one playing, starts that row's raw resource in a new MediaPlayer. mediaPlayer and
 * trackPlaying are shared state that stopTrack resets together, and the adapter shows the playing
 * icon on row trackPlaying. Completion and onPause both stop playback and redraw the rows.
 */
package com.brideno.core;

import android.app.Fragment;
import android.graphics.Color;
import android.media.MediaPlayer;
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
 * SecondaryScreen's music list (raw/music: Track{i}Title, Track{i}Filename): a tap plays the chosen
 * track, a second tap stops it.
 */
public class LVAMusicListTab extends Fragment {
	public MediaPlayer mediaPlayer;
	/**
	 * -1 means nothing is playing; otherwise it is the row index whose icon is shown.
	 */
	public int trackPlaying = -1;
	/**
	 * Index i of titles and filenames both come from the Track{i} keys.
	 */
	List<String> titles = new ArrayList<String>();
	List<String> filenames = new ArrayList<String>();
	ArrayAdapter<String> adapter;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Map<String, String> music = LVATabUtilities.readPropertiesFile("music");
		// onCreateView runs again whenever the view is recreated, so the lists are emptied to keep
		// tracks from being added twice.
		titles.clear();
		filenames.clear();
		// Reading stops at the first missing title: Track0, Track1 and Track3 give two tracks, and
		// with no music file the list is empty.
		for (int i = 0; music.get("Track" + i + "Title") != null; i++) {
			titles.add(music.get("Track" + i + "Title"));
			filenames.add(music.get("Track" + i + "Filename"));
		}
		Log.d("BRIDENO", "LVAMusicListTab - " + titles.size() + " tracks");

		ListView listView = new ListView(getActivity());
		listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		listView.setBackgroundColor(Color.parseColor("#2E2E2E"));
		adapter = new ArrayAdapter<String>(getActivity(), R.layout.list_item_music, titles) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView != null ? convertView : inflater.inflate(R.layout.list_item_music, parent, false);
				((TextView) row.findViewById(R.id.musicLabel)).setText(titles.get(position));
				// Only the row equal to trackPlaying shows the icon; notifyDataSetChanged redraws
				// the rows when that index changes.
				row.findViewById(R.id.playingIcon).setVisibility(position == trackPlaying ? View.VISIBLE : View.GONE);
				return row;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				playOrStopTrack(position);
			}
		});
		return listView;
	}

	public void playOrStopTrack(int position) {
		// This must be read before stopTrack, which sets trackPlaying to -1. Tapping row 2 while
		// it plays only stops it; tapping row 3 stops row 2 and starts row 3.
		boolean wasPlaying = position == trackPlaying;
		stopTrack();
		if (!wasPlaying) {
			// getIdentifier gives 0 when no raw resource has that name, and MediaPlayer.create is
			// skipped in that case; create itself returns null when it cannot play the file.
			int id = getResources().getIdentifier(filenames.get(position), "raw", getActivity().getPackageName());
			mediaPlayer = id == 0 ? null : MediaPlayer.create(getActivity(), id);
			if (mediaPlayer == null) {
				Log.d("BRIDENO", "LVAMusicListTab - cannot play " + filenames.get(position));
			}
			else {
				Log.d("BRIDENO", "LVAMusicListTab - playing " + titles.get(position));
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						stopTrack();
						adapter.notifyDataSetChanged();
					}
				});
				mediaPlayer.start();
				// trackPlaying is set only after a successful start, so a track that cannot be
				// played leaves it at -1.
				trackPlaying = position;
			}
		}
		adapter.notifyDataSetChanged();
	}

	void stopTrack() {
		if (mediaPlayer != null) {
			// mediaPlayer is non-null only after a start that also set trackPlaying, so the index
			// is valid here.
			Log.d("BRIDENO", "LVAMusicListTab - stopping " + titles.get(trackPlaying));
			mediaPlayer.release();
			mediaPlayer = null;
		}
		trackPlaying = -1;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the tab releases the player, so the music does not play on.
		stopTrack();
		adapter.notifyDataSetChanged();
	}
}
