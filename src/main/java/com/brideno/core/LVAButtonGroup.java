package com.brideno.core;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

/**
 * A group of buttons laid out from fractions of the screen; a tap hands the button's label to the
 * activity's processButtonTouch.
 */
public class LVAButtonGroup {
	Context context;
	int id;
	int groupType;
	int numberOfButtons;
	int buttonColor;
	int buttonTextColor;
	String[] buttonText;
	int padding;
	double leftMargin, topMargin, buttonWidth, buttonHeight, buttonTextSize;

	public LVAButtonGroup(Context context) {
		this.context = context;
	}

	public static int[] getScreenSize(Activity activity) {
		return LVATabUtilities.getScreenSize(activity);
	}

	public void setId(int id) { this.id = id; }
	public void setGroupType(int groupType) { this.groupType = groupType; }
	public void setNumberOfButtons(int numberOfButtons) { this.numberOfButtons = numberOfButtons; }
	public void setButtonColor(int buttonColor) { this.buttonColor = buttonColor; }
	public void setButtonTextColor(int buttonTextColor) { this.buttonTextColor = buttonTextColor; }
	public void setButtonText(String[] buttonText) { this.buttonText = buttonText; }
	public void setPadding(int padding) { this.padding = padding; }
	public void setLeftMargin(double leftMargin) { this.leftMargin = leftMargin; }
	public void setTopMargin(double topMargin) { this.topMargin = topMargin; }
	public void setButtonWidth(double buttonWidth) { this.buttonWidth = buttonWidth; }
	public void setButtonHeight(double buttonHeight) { this.buttonHeight = buttonHeight; }
	public void setButtonTextSize(double buttonTextSize) { this.buttonTextSize = buttonTextSize; }

	public void setUpButtonGroup(RelativeLayout layout) {
	}
}
