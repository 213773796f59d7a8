package com.sollator.zqxy.widget;

/**
 * How a TipsDialog enters the screen.
 */
public enum DialogAnimation {
	/** The dialog fades in from transparent. */
	Fadein
}
