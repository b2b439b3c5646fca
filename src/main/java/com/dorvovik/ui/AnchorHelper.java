/*
 * Computes positions from anchor bit flags combined with OR. getPositionLeft and getPositionTop
 * return the offset that places an object of a given size inside its owner; getPositionX and
 * getPositionY return the anchor point itself. Centering takes precedence over RIGHT or BOTTOM,
 * and LEFT, TOP or BASELINE alone give 0.
 */
package com.dorvovik.ui;

public class AnchorHelper
{

	public final static int HCENTER = 1;

	public final static int VCENTER = 2;

	public final static int LEFT = 4;

	public final static int RIGHT = 8;

	public final static int TOP = 16;

	public final static int BOTTOM = 32;

	public final static int BASELINE = 64;

	public static int getPositionLeft(int anchor, int ownerWidth, int objectWidth)
	{
		int pos = 0;

		// Example: owner 100 and object 30 give 35 with HCENTER and 70 with RIGHT. The shift
		// floors the result, and an object wider than its owner yields a negative offset.
		if ((anchor & HCENTER) != 0)
			pos = (ownerWidth - objectWidth) >> 1;
		else if ((anchor & RIGHT) != 0)
			pos = ownerWidth - objectWidth;

		return pos;
	}

	public static int getPositionTop(int anchor, int ownerHeight,
			int objectHeight)
	{
		int pos = 0;

		if ((anchor & VCENTER) != 0)
			pos = (ownerHeight - objectHeight) >> 1;
		else if ((anchor & BOTTOM) != 0)
			pos = ownerHeight - objectHeight;

		return pos;
	}

	public static int getPositionX(int anchor, int ownerWidth)
	{
		int pos = 0;

		if ((anchor & HCENTER) != 0)
			pos = ownerWidth >> 1;
		else if ((anchor & RIGHT) != 0)
			pos = ownerWidth;

		return pos;
	}

	public static int getPositionY(int anchor, int ownerHeight)
	{
		int pos = 0;

		if ((anchor & VCENTER) != 0)
			pos = ownerHeight >> 1;
		else if ((anchor & BOTTOM) != 0)
			pos = ownerHeight;

		return pos;
	}

}
