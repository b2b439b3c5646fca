/*
 * Callbacks a plugin uses to handle section targets and text variables, and to follow property
 * changes and tab switches.
 */
package com.dorvovik.plugin;

import com.dorvovik.ReactorSection;
import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.controller.MenuViewController;

public interface SectionListener {
	boolean invokeTarget(ReactorSection section, UserInterface ui, String target);
	String getTextVariable(String variable, ReactorSection section);
	void settingSectionProperty(ReactorSection section, String property, String target);

    void onTabChanged(String tabName, MenuViewController viewController);
}
