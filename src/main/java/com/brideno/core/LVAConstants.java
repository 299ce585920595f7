/*
 * Holds one global, settable package string.
 */
package com.brideno.core;

public class LVAConstants {
	/**
	 * Unset until assigned, so a read before that gets null.
	 */
	public static String PACKAGE;
}
