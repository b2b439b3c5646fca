/*
 * Holds four inset values set once in the constructor and read back through one getter per edge.
 */
package com.dorvovik.ui;

public class Insets {
	private int insetTop;
	private int insetLeft;
	private int insetBottom;
	private int insetRight;
	
	public static Insets zeroInsets() {
		return new Insets();
	}
	
	public Insets() {
		this(0, 0, 0, 0);
	}
	
	/**
	 * Arguments run top, left, bottom, right, not clockwise.
	 */
	public Insets(int top, int left, int bottom, int right) {
		insetTop = top;
		insetLeft = left;
		insetBottom = bottom;
		insetRight = right;
	}
	
	public int bottom() {
		return insetBottom;
	}
	
	public int left() {
		return insetLeft;
	}
	
	public int right() {
		return insetRight;
	}
	
	public int top() {
		return insetTop;
	}
}
