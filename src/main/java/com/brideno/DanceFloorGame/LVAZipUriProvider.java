/*
 * Gives the provider the authority "<package>.LVAZipUriProvider", matching the URIs the video
 * screen builds.
 */
package com.brideno.DanceFloorGame;

public class LVAZipUriProvider extends LVAApezProvider {

	public LVAZipUriProvider() {
	}

	public String getAuthority() {
		return getContext().getPackageName() + ".LVAZipUriProvider";
	}
}
