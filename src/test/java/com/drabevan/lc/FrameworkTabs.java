package com.drabevan.lc;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost and TabSpec shadows fake the tabs (its getTabWidget looks android.R.id.tabs
 * up in the activity, so a tab host not yet on screen has none; text tabs never reach the tab widget).
 * These empty shadows take their place, so the framework's TabHost runs as on a device:
 * {@code @Config(shadows = { FrameworkTabs.Host.class, FrameworkTabs.Spec.class })}.
 */
public final class FrameworkTabs {

	private FrameworkTabs() {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
