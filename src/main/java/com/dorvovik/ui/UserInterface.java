package com.dorvovik.ui;

import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;

import java.util.Timer;

/**
 * A screen shown on the controller stack. The ACTION_ constants are the values passed to uiAction.
 */
public interface UserInterface {
	
	/**
	 * Action was performed by showing the UserInterface
	 */
	public static final int ACTION_SHOWED    = 0;
	
	/**
	 * Action was performed by hiding the UserInterface
	 */
	public static final int ACTION_HIDDEN    = 1;
	
	/**
	 * The UserInterface will be disposed of
	 */
	public static final int ACTION_DISPOSED  = 2;
	
	/**
	 * Some UI components need to be redrawn
	 */
	public static final int ACTION_REPAINT = 3;
	
	/**
	 * A new layout of the UserInterface is needed
	 */
	public static final int ACTION_REVALIDATE = 4;
	
	public void create(DisplayableObject displayable, ReactorSection section, Timer timer);
	
	/**
	 * Receives another UI, presumably so state can carry over when one replaces another.
	 */
	public void retainState(UserInterface ui);
	
	public String invokeMethod(String methodName);
	
	public void invokeTarget(String target);
	
	public void uiAction(int actionType);
	
	public ReactorSection getSection();
	
	public ContentObject getObject();
	
	/**
	 * Reports whether the UI has already been disposed.
	 */
	public boolean isDisposed();
	
}
