/*
 * Reads an id, a short count and that many target id strings; getTargets returns the internal
 * array itself.
 */
package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

public class CompositeTarget extends ContentObject {
	private String[] compositeTargets;

	public CompositeTarget(DataInputWrapper in) {
		super(in);
		compositeTargets = new String[in.readShort()];
		for (int i = 0; i < compositeTargets.length; i++) {
			compositeTargets[i] = in.readUTF();
		}
	}

	public int getObjectType() {
		return ContentObject.TYPE_COMPOSITE_TARGET;
	}
	public String[] getTargets() {
		return compositeTargets;
	}
}
