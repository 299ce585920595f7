package com.brideno.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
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

	/**
	 * Adds the buttons to layout. Margins, width and height are fractions of the screen width
	 * (left, width) and height (top, height, text size); padding is the gap between buttons in px.
	 * Group type 2 stacks the buttons in one column, any other type puts them in one row. The
	 * buttons are outlined in the button colour, so the text keeps to its own colour.
	 */
	public void setUpButtonGroup(RelativeLayout layout) {
		int[] screenSize = getScreenSize((Activity) context);
		int width = (int) (buttonWidth * screenSize[0]);
		int height = (int) (buttonHeight * screenSize[1]);
		int left = (int) (leftMargin * screenSize[0]);
		int top = (int) (topMargin * screenSize[1]);
		Log.d("BRIDENO", "LVAButtonGroup " + id + " - " + numberOfButtons + " buttons, " + width + "x" + height + " at " + left + "," + top);

		for (int i = 0; i < numberOfButtons; i++) {
			final Button button = new Button(context);
			button.setText(buttonText[i]);
			button.setTextColor(buttonTextColor);
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (buttonTextSize * screenSize[1]));
			button.setAllCaps(false);
			button.setPadding(0, 0, 0, 0);

			GradientDrawable background = new GradientDrawable();
			background.setColor(Color.TRANSPARENT);
			background.setStroke(Math.max(1, padding / 4), buttonColor);
			background.setCornerRadius(height / 8);
			button.setBackgroundDrawable(background);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
			if (groupType == 2) {
				params.setMargins(left, top + i * (height + padding), 0, 0);
			}
			else {
				params.setMargins(left + i * (width + padding), top, 0, 0);
			}
			button.setLayoutParams(params);

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((LVAButtonTouchHandler) context).processButtonTouch(button.getText().toString());
				}
			});
			layout.addView(button);
		}
	}
}
