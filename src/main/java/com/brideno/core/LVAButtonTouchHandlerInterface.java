package com.brideno.core;

/**
 * A tab that takes the label of a touched button, handed on by its activity.
 */
public interface LVAButtonTouchHandlerInterface {
	public void processButtonTouch(String buttonTouched);
}
