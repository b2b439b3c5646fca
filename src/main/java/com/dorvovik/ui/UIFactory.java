/*
 * Base factory that returns null for every object, so createUI falls through to the next factory.
 */
package com.dorvovik.ui;

import com.dorvovik.ReactorSection;
import com.dorvovik.content.DisplayableObject;

public class UIFactory {
	public UserInterface createUserInterface(DisplayableObject obj, ReactorSection section) {
		return null;
	}
}
