/*
 * List view whose scrollbar can be computed from a fixed height per item: once
 * setScrollbarItemHeight gets zero or more, the extent, range and offset are overridden, and the
 * default -1 keeps the ListView behaviour.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.widget.ListView;

public class MenuListView extends ListView {
	private int scrollbarItemHeight = -1;

	public MenuListView(Context context) {
		super(context);
	}

	@Override
	protected int computeVerticalScrollExtent() {
		if (scrollbarItemHeight >= 0) {
			return this.getHeight();
		} else {
			return super.computeVerticalScrollExtent();
		}
	}

	@Override
	protected int computeVerticalScrollOffset() {
		if (scrollbarItemHeight >= 0) {
			int extent = super.computeVerticalScrollExtent();
			int offset = super.computeVerticalScrollOffset();
			int range = super.computeVerticalScrollRange() - extent;
			// Maps the list's own scroll fraction onto the fixed-height scale: with super extent
			// 40, offset 30 and range 100, the fraction is 30/60, and 20 items of 50 px in a 400
			// px view give (1000 - 400) * 30 / 60 = 300. A list that cannot scroll returns 0
			// rather than dividing by zero.
			return (range <= 0) ? 0 : (computeVerticalScrollRange() - computeVerticalScrollExtent()) * offset / range;
		} else {
			return super.computeVerticalScrollOffset();
		}
	}

	@Override
	protected int computeVerticalScrollRange() {
		if (scrollbarItemHeight >= 0) {
			int range = getAdapter().getCount() * scrollbarItemHeight;
			// The range is never below the view height, so the extent never exceeds the range.
			return (range < this.getHeight()) ? this.getHeight() : range;
		} else {
			return super.computeVerticalScrollRange();
		}
	}

	public void setScrollbarItemHeight(int scrollbarItemHeight) {
		this.scrollbarItemHeight = scrollbarItemHeight;
	}
}
