package com.brideno.core;

/**
 * An activity that takes the label of a touched button from the button groups it shows.
 */
public interface LVAButtonTouchHandler {
	public void processButtonTouch(String buttonTouched);
}
