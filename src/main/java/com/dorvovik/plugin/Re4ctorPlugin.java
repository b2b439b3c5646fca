/*
 * Base plugin whose listener and hook callbacks do nothing by default. Its UI factory declines
 * every element, since createUserInterface returns null. initPlugin registers the plugin as a
 * section listener with the application's controller. It also registers an anonymous UIFactory
 * that forwards to createUserInterface, so overriding that method changes what the factory
 * produces.
 */
package com.dorvovik.plugin;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.ui.UIFactory;
import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.controller.MenuViewController;

import java.util.Map;

public class Re4ctorPlugin implements SectionListener, HookHandler{

	public void initPlugin(Re4ctorApplication app) {
		ReactorController controller = app.getController();
		controller.registerSectionListener(this);
		controller.registerUIFactory(new UIFactory() {
            @Override
            public UserInterface createUserInterface(DisplayableObject drawable, ReactorSection section) {
                // Calling through Re4ctorPlugin.this dispatches to any overriding
                // createUserInterface, not this base version.
                return Re4ctorPlugin.this.createUserInterface(drawable, section);
            }
        });
	}
	
	public void destroyPlugin() {
		
	}
	
	@Override
	public boolean invokeTarget(ReactorSection section, UserInterface ui, String target) {
		// Returning false reports that the target was not handled.
		return false;
	}

	@Override
	public String getTextVariable(String variable, ReactorSection section) {
		return null;
	}

	@Override
	public void settingSectionProperty(ReactorSection section, String property,
			String target) {
		
	}
	
	public void handleHook(String hookName, Map<String, Object> data) {
		
	}
	
	public UserInterface createUserInterface(DisplayableObject displayElement, ReactorSection section) {
		return null;
	}

    @Override
    public void onTabChanged(String tabId, MenuViewController tabHost) {

    }
}
