/*
 * Builds the preview screen of videoToPlay, which must be set before the view is made, with the
 * tab chosen by setTabPosition supplying colours. Each ChapterView colour comes from the tab's
 * properties, then the app's, then a fixed default; header colours go to the title and the button,
 * and cell colours go to the background, running time and description. The running time and
 * preview button hide themselves for empty or placeholder values. The description is HTML shown in
 * a WebView, wrapped in a span of the cell text colour.
 */
package com.brideno.core;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideno.SportVideosBoxingTipsandTechniques.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

/**
 * The "Preview" screen of a video in the GridView tab: its title, thumbnail, running time and
 * description, with a button that plays its preview video.
 */
public class LVAPreviewTab extends Fragment {
	public static LVAVideosTabInterface videosTabInterface;
	public LVAVideo videoToPlay;
	int tabNumber;
	int indexOfVideoToShow;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("BRIDENO", "LVAPreviewTab onCreateView - " + videoToPlay.getDisplayName());

		Map<String, String> viewProperties = LVATabUtilities.getTabProperties(tabNumber, -1, -1);
		int headerHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewHeaderHEX", viewProperties, "#1E1E1E"));
		int headerTextHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewHeaderTextHEX", viewProperties, "#FFFFFF"));
		int cellHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewCellHEX", viewProperties, "#FFFFFF"));
		int cellTextHEX = Color.parseColor(LVATabUtilities.getPropertyTabAppDefault("ChapterViewCellTextHEX", viewProperties, "#222222"));

		ViewGroup previewTab = (ViewGroup) inflater.inflate(R.layout.fragment_preview_small, container, false);
		previewTab.setBackgroundColor(cellHEX);

		TextView videoTitle = (TextView) previewTab.findViewById(R.id.videoTitle);
		videoTitle.setText(videoToPlay.getDisplayName());
		videoTitle.setBackgroundColor(headerHEX);
		videoTitle.setTextColor(headerTextHEX);

		ImageView thumbnail = (ImageView) previewTab.findViewById(R.id.thumbnail);
		ImageLoader.getInstance().displayImage("drawable://" + videoToPlay.getThumbnail(getActivity()), thumbnail);

		TextView runningTime = (TextView) previewTab.findViewById(R.id.runningTime);
		runningTime.setTextColor(cellTextHEX);
		// getTabData stores "" when a video has no RunningTime, so the row is hidden in that case.
		if (videoToPlay.getRunningTime() == null || videoToPlay.getRunningTime().equals("")) {
			runningTime.setVisibility(View.GONE);
		} else {
			// A value of "12" reads "Running Time: 12 minutes".
			runningTime.setText("Running Time: " + videoToPlay.getRunningTime() + " minutes");
		}

		Button previewButton = (Button) previewTab.findViewById(R.id.previewButton);
		previewButton.setBackgroundColor(headerHEX);
		previewButton.setTextColor(headerTextHEX);
		// getTabData fills in "blank" when PreviewVideo is missing; any of the three placeholder
		// values hides the button.
		if (videoToPlay.getPreviewVideo().equals("blank") || videoToPlay.getPreviewVideo().equals("No Preview Video") || videoToPlay.getPreviewVideo().equals("")) {
			previewButton.setVisibility(View.GONE);
		}
		previewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("BRIDENO", "Playing preview - " + videoToPlay.getPreviewVideo());
				// An entry time of "0" plays from the start; playVideo decides whether the file
				// plays from its link or as it is.
				LVATabUtilities.playVideo(getActivity(), videoToPlay.getPreviewVideo(), "0");
			}
		});

		WebView description = (WebView) previewTab.findViewById(R.id.description);
		LVADetailsViewWebClient webViewClient = new LVADetailsViewWebClient();
		webViewClient.setActivity(getActivity());
		description.setWebViewClient(webViewClient);
		// Transparent, so the cell colour of previewTab shows behind the text.
		description.setBackgroundColor(Color.TRANSPARENT);
		// The base URL lets image names in the description load from res/drawable. Masking with
		// 0xFFFFFF drops the alpha, so 0xFF222222 is formatted as "#222222".
		description.loadDataWithBaseURL("file:///android_res/drawable/", "<span style='color: " + String.format("#%06X", 0xFFFFFF & cellTextHEX) + "; '>"
				+ videoToPlay.getDescription().replace("htmlTitleTextSize", "24") + "</span>", "text/html", "UTF-8", null);

		return previewTab;
	}

	public void setTabPosition(int tabNumber) {
		this.tabNumber = tabNumber;
	}

	public void setIndexOfVideoToShow(int indexOfVideoToShow) {
		this.indexOfVideoToShow = indexOfVideoToShow;
	}
}
