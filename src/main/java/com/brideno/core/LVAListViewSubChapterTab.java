/*
 * Shows a header with the chosen video's name above a list of its chapters with thumbnails, and
 * plays a tapped chapter or starts the purchase flow. The chapters are looked up at the GridView
 * tab's static indexOfVideoToPlay while the lock check uses videoToPlay, so both must describe the
 * same video. setVideoToPlay and the static videosTabInterface must be set before the view is
 * created, and playChapterOnClick is also used by the grid subclass.
 */
package com.brideno.core;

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
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

/**
 * The "ListPreview" screen: a list of a video's sub-chapters (the data of the GridView tab's sub
 * level at the video's index, else the video alone). A chapter plays from its entry time while the
 * video is free or purchased; otherwise the grid tab's purchase flow runs.
 */
public class LVAListViewSubChapterTab extends Fragment {
	/**
	 * Static, shared by every instance and the grid subclass; it must hold an LVAGridViewTab or
	 * the casts throw.
	 */
	public static LVAVideosTabInterface videosTabInterface;
	LVAVideo videoToPlay;
	/**
	 * Rebuilt on each onCreateView; the click listener reads it by position.
	 */
	LVAVideo[] videos;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("BRIDENO", "LVAListViewSubChapterTab onCreateView - " + videoToPlay.getDisplayName());

		final LVAGridViewTab gridViewTab = (LVAGridViewTab) videosTabInterface;
		// The sub level at the tapped video's index, with -1 for no sub-sub level.
		videos = LVATabUtilities.getTabData(gridViewTab.getTabPosition(), LVAGridViewTab.indexOfVideoToPlay, -1);
		if (videos.length == 0) {
			videos = new LVAVideo[] { videoToPlay };
		}

		Map<String, String> viewProperties = gridViewTab.getViewProperties();
		int headerHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewHeaderHEX", viewProperties, "#1E1E1E"));
		int headerTextHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewHeaderTextHEX", viewProperties, "#FFFFFF"));
		int cellHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewCellHEX", viewProperties, "#FFFFFF"));
		final int cellTextHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewCellTextHEX", viewProperties, "#222222"));

		ViewGroup subChapterTab = (ViewGroup) inflater.inflate(R.layout.fragment_list_view_sub_chapter, container, false);
		subChapterTab.setBackgroundColor(cellHEX);

		TextView videoTitle = (TextView) subChapterTab.findViewById(R.id.videoTitle);
		videoTitle.setText(videoToPlay.getDisplayName());
		videoTitle.setBackgroundColor(headerHEX);
		videoTitle.setTextColor(headerTextHEX);

		ListView listView = (ListView) subChapterTab.findViewById(R.id.subChapterList);
		listView.setAdapter(new ArrayAdapter<LVAVideo>(getActivity(), R.layout.list_item, videos) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Inflates with the adapter's own context when the list offers no recycled row.
				View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.list_item, parent, false);
				TextView label = (TextView) row.findViewById(R.id.label);
				label.setText(videos[position].getDisplayName());
				label.setTextColor(cellTextHEX);
				ImageLoader.getInstance().displayImage("drawable://" + videos[position].getThumbnail(getContext()), (ImageView) row.findViewById(R.id.logo));
				return row;
			}
		});
		listView.setOnItemClickListener(playChapterOnClick(gridViewTab));

		return subChapterTab;
	}

	AdapterView.OnItemClickListener playChapterOnClick(final LVAGridViewTab gridViewTab) {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The chapters share the lock of the video they belong to.
				if (videoToPlay.getProductId().equals("free") || videoToPlay.getPurchased()) {
					// Plays the chapter's own file from its entry time.
					LVATabUtilities.playVideo(getActivity(), videos[position].getFilename(), videos[position].getVideoEntryTime());
				} else {
					// The purchase flow runs through the grid tab that opened this screen.
					gridViewTab.purchaseVideo();
				}
			}
		};
	}

	public void setVideoToPlay(LVAVideo videoToPlay) {
		// Must be set before onCreateView, which reads its name first.
		this.videoToPlay = videoToPlay;
	}
}
