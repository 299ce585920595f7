/*
 * Holds one video's catalogue data and its local download state. Eleven core fields go through
 * both a Parcel and the default SharedPreferences under a per-video key prefix, and
 * readVideosArrayFromSharedPreferences rebuilds an array from prefixes that end in consecutive
 * indices. The other fields exist only in memory. The on-disk copy sits in the app's external
 * files directory under the last path segment of filename, with whitespace removed, and
 * isDownloaded compares its length with the stored fileSize.
 */
package com.brideno.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;

public class LVAVideo implements Parcelable {
	String displayName;
	String filename;
	int thumbnailID;
	String thumbnailName;
	/**
	 * -1 means no size is known, so isDownloaded skips the disk check and returns 3. It is also
	 * the value read back when preferences hold no size.
	 */
	int fileSize = -1;
	String productId;
	String previewVideo;
	String videoEntryTime;
	String description;
	String parentProductId;
	String videoType;
	Boolean queued = false;
	Boolean purchased = false;
	String subtitle;
	String runningTime;
	Boolean displaySectionHeader = false;
	String sectionHeader;
	String definition;
	String vimeoHTTPSLink;
	String vimeoHDLink;
	String vimeoSDLink;
	String unformattedDescription;
	String vimeoMobileLink;
	Boolean subViewOnlyAccessibleAfterPurchase = false;

	public LVAVideo () {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so adding or reordering a field
	 * in one without the other misaligns every later value. Fields not read here, such as queued,
	 * purchased and the links, keep their declared defaults.
	 */
	private LVAVideo(Parcel in) {
		displayName = in.readString();
		filename = in.readString(); 
		thumbnailID = in.readInt();
		thumbnailName = in.readString();
		fileSize = in.readInt();
		productId = in.readString();
		previewVideo = in.readString();
		videoEntryTime = in.readString();
		description = in.readString();
		parentProductId = in.readString();
		videoType = in.readString();
	}

	public LVAVideo(String displayName, String filename, int thumbnail) {
		this.displayName = displayName;
		this.filename = filename;
		this.thumbnailID = thumbnail;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(displayName);
		out.writeString(filename);
		out.writeInt(thumbnailID);
		out.writeString(thumbnailName);
		out.writeInt(fileSize);
		out.writeString(productId);
		out.writeString(previewVideo);
		out.writeString(videoEntryTime);
		out.writeString(description);
		out.writeString(parentProductId);
		out.writeString(videoType);
	}
	public static final Parcelable.Creator<LVAVideo> CREATOR = new Parcelable.Creator<LVAVideo>() {
		@Override
		public LVAVideo createFromParcel(Parcel in) {
			return new LVAVideo(in);
		}
		@Override
		public LVAVideo[] newArray(int size) {
			return new LVAVideo[size];
		}
	};
	public Boolean getDisplaySectionHeader() {
		return displaySectionHeader;
	}
	public void setDisplaySectionHeader(Boolean displaySectionHeader) {
		this.displaySectionHeader = displaySectionHeader;
	}
	
	// Extract the S3 filename
	public String getS3Filename() {
		// Keeps the part after the last slash, so "videos/boxing/jab drill.mp4" gives "jab
		// drill.mp4". A filename without a slash is returned whole, and a null filename throws
		// NullPointerException.
		String[] splitFilename = this.filename.split("\\/");
		return splitFilename[splitFilename.length - 1];
	}
	
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getPreviewVideo() {
		return previewVideo;
	}
	public void setPreviewVideo(String previewVideo) {
		this.previewVideo = previewVideo;
	}
	public String getVideoEntryTime() {
		return videoEntryTime;
	}
	public void setVideoEntryTime(String videoEntryTime) {
		this.videoEntryTime = videoEntryTime;
	}
	public String getProductId() {
		return productId;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}
	public int getThumbnail(Context context) {
		// The name lookup happens only when no id is set (0). The drawable name comes from
		// displayName, lowercased, with each whitespace run and each hyphen turned into an
		// underscore, so "Left Hook-Drill" becomes "thumbnail_left_hook_drill". If no such
		// resource exists, the stored 0 is returned. Videos read from preferences without a stored
		// thumbnail get -1 and skip this lookup.
		if (this.thumbnailID == 0 && context.getResources().getIdentifier("thumbnail_" + displayName.toLowerCase().replaceAll("\\s+", "_").replaceAll("-", "_"), "drawable", context.getPackageName()) != 0) {
			return context.getResources().getIdentifier("thumbnail_" + displayName.toLowerCase().replaceAll("\\s+", "_").replaceAll("-", "_"), "drawable", context.getPackageName());
		} else {
			return this.thumbnailID;
		}
	}
	public void setThumbnail(int thumbnail) {
		this.thumbnailID = thumbnail;
	}
	public String getThumbnailName() {
		return thumbnailName;
	}
	public void setThumbnailName(String thumbnailName) {
		this.thumbnailName = thumbnailName;
	}
	public String getVideoType() {
		return videoType;
	}
	public void setVideoType(String videoType) {
		this.videoType = videoType;
	}
	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}
	public int getFileSize() {
		return fileSize;
	}
	public void setParentProductId(String parentProductId) {
		this.parentProductId = parentProductId;
	}
	public String getParentProductId() {
		return parentProductId;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDescription() {
		return description;
	}
	public Boolean getQueued() {
		return queued;
	}
	public void setQueued(Boolean queued) {
		this.queued = queued;
	}
	public Boolean getPurchased() {
		return purchased;
	}
	public void setPurchased(Boolean purchased) {
		this.purchased = purchased;
	}
	public String getSubtitle() {
		return subtitle;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	public String getSectionHeader() {
		return sectionHeader;
	}
	public void setSectionHeader(String sectionHeader) {
		this.sectionHeader = sectionHeader;
	}
	public String getDefinition() {
		return definition;
	}
	public void setDefinition(String definition) {
		this.definition = definition;
	}
	public String getVimeoHTTPSLink() {
		return vimeoHTTPSLink;
	}
	public void setVimeoHTTPSLink(String vimeoHTTPSLink) {
		this.vimeoHTTPSLink = vimeoHTTPSLink;
	}
	public String getVimeoHDLink() {
		return vimeoHDLink;
	}
	public void setVimeoHDLink(String vimeoHDLink) {
		this.vimeoHDLink = vimeoHDLink;
	}
	public String getVimeoSDLink() {
		return vimeoSDLink;
	}
	public void setVimeoSDLink(String vimeoSDLink) {
		this.vimeoSDLink = vimeoSDLink;
	}
	public String getUnformattedDescription() {
		return unformattedDescription;
	}
	public void setUnformattedDescription(String unformattedDescription) {
		this.unformattedDescription = unformattedDescription;
	}
	public String getVimeoMobileLink() {
		return vimeoMobileLink;
	}
	public void setVimeoMobileLink(String vimeoMobileLink) {
		this.vimeoMobileLink = vimeoMobileLink;
	}
	public Boolean getSubViewOnlyAccessibleAfterPurchase() {
		return subViewOnlyAccessibleAfterPurchase;
	}
	public void setSubViewOnlyAccessibleAfterPurchase(
			Boolean subViewOnlyAccessibleAfterPurchase) {
		this.subViewOnlyAccessibleAfterPurchase = subViewOnlyAccessibleAfterPurchase;
	}
	public String getRunningTime() {
		return runningTime;
	}
	public void setRunningTime(String runningTime) {
		this.runningTime = runningTime;
	}
	
	// 1) Embedded video
	// 2) File completely downloaded
	// 3) No stored file size (don't do a file size check)
	// 4) File partially exists (file size is < what it should be)
	// -1) Error while checking the file
	public int isDownloaded(Context context) {
		// Embedded videos report 1 before any size check, whatever their fileSize.
		if ("embedded".equals(videoType)) {
			return 1;
		}
		
		// Any negative size counts as unknown, not only -1.
		if ((this.fileSize < 0)) {
			return 3;
		} else {
			try {
				// Check the size of the file on disk.
			  File file = new File(context.getExternalFilesDir(null) + "/" + this.getS3Filename().replaceAll("\\s+",""));
			  // File.length returns 0 when the file does not exist, so a missing file with a
			  // positive stored size is reported as 4.
			  long fileLengthAlreadySaved = file.length();
			  Log.d("BRIDENO","Filename - " + context.getExternalFilesDir(null) + "/" + this.getS3Filename().replaceAll("\\s+",""));
			  Log.d("BRIDENO","Stored file size - " + this.fileSize);
			  Log.d("BRIDENO","File size on disk - " + fileLengthAlreadySaved);
			  // Allows a shortfall of one part in ten thousand. With fileSize 10,000,000 the
			  // threshold is 9,999,000, so 9,999,500 bytes on disk counts as complete (2) and
			  // 9,998,000 as partial (4). A stored size of 0 always gives 2.
			  if (fileLengthAlreadySaved < (this.fileSize * 0.9999)) {
			  	return 4; 
			  } else {
			  	return 2; // Video completely downloaded, return 2
			  }
			}
			catch (NullPointerException npe) {
				npe.printStackTrace();
				return -1;
			}
		}
	}
	
	public void deleteVideo(Context context) {
	  File file = new File(context.getExternalFilesDir(null) + "/" + this.getS3Filename().replaceAll("\\s+",""));
	  // The boolean result is ignored, so a missing file or a failed delete goes unreported.
	  file.delete();
	}

	public void writeToSharedPreferences(Context context, String videoIdentifierString) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
		SharedPreferences.Editor preferencesEditor = prefs.edit();

		// Each key is the caller's prefix plus the field name. The reader finds entries by
		// identifier plus index, so prefixes should take the form class identifier plus a
		// consecutive index starting at 0.
		preferencesEditor.putString(videoIdentifierString + "DisplayName", displayName); 
		preferencesEditor.putString(videoIdentifierString + "Filename", filename); 
		preferencesEditor.putInt(videoIdentifierString + "Thumbnail", thumbnailID); 
		preferencesEditor.putString(videoIdentifierString + "ThumbnailName", thumbnailName); 
		preferencesEditor.putInt(videoIdentifierString + "FileSize", fileSize); 
		preferencesEditor.putString(videoIdentifierString + "ProductId", productId); 
		preferencesEditor.putString(videoIdentifierString + "PreviewVideo", previewVideo); 
		preferencesEditor.putString(videoIdentifierString + "VideoEntryTime", videoEntryTime); 
		preferencesEditor.putString(videoIdentifierString + "Description", description); 
		// videoType is stored under the "Embedded" key, and the reader uses the same key.
		preferencesEditor.putString(videoIdentifierString + "Embedded", videoType); 
		preferencesEditor.putString(videoIdentifierString + "ParentProductId", parentProductId); 

		// apply updates the in-memory preferences at once and writes to disk in the background.
		preferencesEditor.apply();
	}

	public static LVAVideo[] readVideosArrayFromSharedPreferences(Context context, String videoClassIdentifier) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
		// Work out array count
		int counter = 0;
		// Counts entries from index 0 up to the first missing DisplayName. A gap ends the array
		// there, and so does a display name stored literally as "empty".
		while (!"empty".equals(prefs.getString(videoClassIdentifier+counter+"DisplayName", "empty"))) {
			counter++;
		} 

		LVAVideo[] arrayOfVideos = null;

		try {
			arrayOfVideos = new LVAVideo[counter]; 

			for (int internalCounter = 0; internalCounter < counter; internalCounter++) {
				arrayOfVideos[internalCounter] = new LVAVideo();
				// Missing fields get placeholder strings or -1 rather than null.
				arrayOfVideos[internalCounter].setDisplayName(prefs.getString(videoClassIdentifier+internalCounter+"DisplayName", "noDisplayNameFound"));
				arrayOfVideos[internalCounter].setFilename(prefs.getString(videoClassIdentifier+internalCounter+"Filename", "noFilenameFound"));
				arrayOfVideos[internalCounter].setThumbnail(prefs.getInt(videoClassIdentifier+internalCounter+"Thumbnail", -1));
				arrayOfVideos[internalCounter].setThumbnailName(prefs.getString(videoClassIdentifier+internalCounter+"ThumbnailName", "noThumbnailNameFound"));
				arrayOfVideos[internalCounter].setFileSize(prefs.getInt(videoClassIdentifier+internalCounter+"FileSize",-1));
				arrayOfVideos[internalCounter].setVideoType(prefs.getString(videoClassIdentifier+internalCounter+"Embedded", "noVideoTypeFound"));
				arrayOfVideos[internalCounter].setProductId(prefs.getString(videoClassIdentifier+internalCounter+"ProductId", "noProductIdFound"));
				arrayOfVideos[internalCounter].setPreviewVideo(prefs.getString(videoClassIdentifier+internalCounter+"PreviewVideo", "noPreviewVideoFound"));
				arrayOfVideos[internalCounter].setVideoEntryTime(prefs.getString(videoClassIdentifier+internalCounter+"VideoEntryTime", "noVideoEntryTimeFound"));
				arrayOfVideos[internalCounter].setDescription(prefs.getString(videoClassIdentifier+internalCounter+"Description", "noDescriptionFound"));
				arrayOfVideos[internalCounter].setParentProductId(prefs.getString(videoClassIdentifier+internalCounter+"ParentProductId", "noParentProductIdFound"));
			}
		} catch (Exception ex) {
			arrayOfVideos = null;
		}
		return arrayOfVideos;
	}
}
