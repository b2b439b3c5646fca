/*
 * Keeps the app's stack of view controllers and turns push, pop, close and insert requests into
 * list edits followed by a screen switch. Index 0 is the bottom of the stack and the last entry is
 * the screen in front. Stack edits run at once on the calling thread through runScreenTask. The
 * actual switch is posted to the UI thread as a SetScreenTask, which also hides any loading
 * dialog. UIs are built by registered factories with a default fallback, and a shared isLoading
 * flag drives both the progress dialog and whether buttons may be clicked.
 */
package com.dorvovik.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.dorvovik.Console;
import com.dorvovik.Re4ctorActivity;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.ui.controller.Re4ctorViewController;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Helper class to manage UserInterface screens (stack) for a ReactorController.<br>
 * Provides operations to work with a stack of Re4ctorViewControllers.
 */
public class ReactorUIController {
	
	/**
	 * Counter handed out by getNextUniqueViewId; the first call returns 100, the next 101.
	 */
	static int nextUniqueViewId = 100;
	
	/**
	 * The last element is the front screen; every push and pop works from the end of this list.
	 */
	private ArrayList<Re4ctorViewController> viewControllerStack = new ArrayList<Re4ctorViewController>();
	/**
	 * Tried in registration order by createUI, before the default factory.
	 */
	private ArrayList<UIFactory> uiFactories = new ArrayList<UIFactory>();
	
	private AndroidUIFactory defaultUIFactory = new AndroidUIFactory();
	ReactorController reactorController;
	/**
	 * Set only while the loading dialog is shown, and cleared to null after dismissal.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * Tracks the requested loading state, not whether the dialog actually appeared; cancelling the
	 * dialog also resets it.
	 */
	boolean isLoading = false;
	boolean buttonClicked = false;
	
	public ReactorUIController(ReactorController controller) {
		this.reactorController = controller;
	}
	
	public Re4ctorActivity getRootActivity() {
		return reactorController.rootActivity;
	}
	
	public int getStackSize() {
		return viewControllerStack.size();
	}
	
	public Re4ctorViewController getCurrentViewController() {
		// An empty stack yields null rather than throwing, so callers must check.
		if(viewControllerStack.size() == 0 ) return null;
		return viewControllerStack.get(viewControllerStack.size() - 1);
	}

	public Re4ctorViewController getViewController(int index) {
		if (index<0 ||
				index >= viewControllerStack.size()) {
			
			// This only logs; the lookup below still goes through ArrayList.get, which throws
			// IndexOutOfBoundsException for this index.
			Console.w("Invalid view controller index "+ index + ", stack size = " + this.viewControllerStack.size());
		}
		return viewControllerStack.get(index);
	}
	
	public Re4ctorViewController getUserInterface(String sectionId, String objectId) {
		synchronized(viewControllerStack) {
			// Searches from the front screen down, so the topmost match wins. Each screen's direct
			// sub-controllers are checked right after it, one level deep only.
			for (int i = viewControllerStack.size() - 1; i >= 0; i--) {
				Re4ctorViewController uic = viewControllerStack.get(i);
				
				if (uic.getObject().getObjectId().equals(objectId) &&
					uic.getSection().getId().equals(sectionId)) {
					return uic;
				}
				
				Collection<Re4ctorViewController> subControllers = uic.getSubControllers();
				
				if (subControllers != null) {
					for (Re4ctorViewController c : subControllers) {
						if (c.getObject().getObjectId().equals(objectId) &&
							c.getSection().getId().equals(sectionId)) {
							return c;
						}
					}
				}
			}
		
			return null;
		}
	}
	
	public void registerUIFactory(UIFactory factory) {
		uiFactories.add(factory);
	}
	
	public UserInterface createUI(DisplayableObject obj, ReactorSection section) {
		// The first factory that returns non-null wins. The base UIFactory returns null, so a
		// factory only answers for the objects it handles.
		for (UIFactory factory : uiFactories) {
			UserInterface ui = factory.createUserInterface(obj, section);
			if (ui != null) {
				return ui;
			}
		}

		return defaultUIFactory.createUserInterface(obj, section);
	}
	
	public void runScreenTask(Runnable r) {
		// Runs on the calling thread; only the later screen switch is posted to the UI thread.
		r.run();
	}

	public void runSetScreenTask(Re4ctorViewController v, Re4ctorViewController previousRe4ctor, String transitionAction) {
		// The outgoing screen is told before the switch is queued, so it hears about it even
		// though setScreen runs later.
		if (previousRe4ctor != null) {
			previousRe4ctor.viewScheduledToDisappear();
		}
		// Posts through the main view when it exists; before it is set, the activity's
		// runOnUiThread is used instead.
		if( getRootActivity().mainActivityView == null) {
			getRootActivity().runOnUiThread(new SetScreenTask(v, previousRe4ctor, transitionAction));	
		}
		else {
			getRootActivity().mainActivityView.post(new SetScreenTask(v, previousRe4ctor, transitionAction));	
		}
		
	}
	
	public void pushScreen(Re4ctorViewController v, String transitionAction) {
		runScreenTask( new ScreenPushTask(v,transitionAction));
	}

	public void popScreen() {
		runScreenTask(new ScreenPopTask());
	}
	
	public void popScreenTo(String sectionId, String objectId, String successTarget, String failTarget) {
		runScreenTask(new ScreenPopTask(sectionId, objectId, successTarget, failTarget));
	}
	
	public void popScreenTo(int i) {
		runScreenTask(new ScreenPopTask(i,false));
	}
	
	public void closeScreen(int i) {
		runScreenTask(new ScreenPopTask(i,true));
	}
	
	public void closeSectionUIs(final String sectionId) {
		runScreenTask(new Runnable() {
			public void run() {
				// Walks down from the front and pops to the first screen from another section,
				// removing every screen of sectionId above it. If every screen belongs to
				// sectionId, nothing happens.
				for (int i = viewControllerStack.size() - 1; i >= 0; i--) {
					UserInterface ui = viewControllerStack.get(i);
					if (! ui.getSection().getId().equals(sectionId)) {
						popTo(i);
						break;
					}
				}
			}});
	}
	
	public void closeScreen(UserInterface ui) {
		// Compares by identity, from the front down; a UI that is not on the stack is ignored.
		for (int i = viewControllerStack.size() - 1; i >= 0; i-- ) {
			if (ui == getViewController(i)) {
				closeScreen(i);
				break;
			}
		}
	}
	
	/**
	 * Closes the screen just below the front one; with fewer than two screens nothing is closed.
	 */
	public void closeBackgroundUI() {
		if (getStackSize() >= 2) closeScreen(getStackSize() - 2);
	}
	
	public void replaceUI(Re4ctorViewController original, Re4ctorViewController replacement) {
		Re4ctorViewController v = getCurrentViewController();
		
		// Every occurrence of original is replaced, compared by identity.
		for (int i = 0; i < viewControllerStack.size(); i++) {
			Re4ctorViewController c = viewControllerStack.get(i);
			if (c == original) {
				viewControllerStack.set(i, replacement);
			}
		}
		
		// The switch is redone, with the "none" transition, only if original was the front screen.
		if (v == original) {
			runSetScreenTask(replacement, v, "none");
		}
	}
	
	public void insertUI(Re4ctorViewController ui, int index) {
		// Only the list changes; no screen switch is scheduled, even if index puts ui on top.
		viewControllerStack.add(index, ui);
	}
	
	public boolean insertUIBefore(Re4ctorViewController ui, String objectId) {
		// Searches from the front, so ui lands just below the topmost screen with this objectId.
		// If none matches, nothing is inserted and false is returned.
		for (int i = viewControllerStack.size() - 1; i >= 0; i--) {
			Re4ctorViewController c = viewControllerStack.get(i);
			
			if (c.getObject().objectId.equals(objectId)) {
				viewControllerStack.add(i, ui);
				return true;
			}
		}
		
		return false;
	}
	
	public boolean insertUIAfter(Re4ctorViewController ui, String objectId) {
		for (int i = viewControllerStack.size() - 1; i >= 0; i--) {
			Re4ctorViewController c = viewControllerStack.get(i);
			
			if (c.getObject().objectId.equals(objectId)) {
				// i + 1 places ui right above the match; if the match is the front screen, ui
				// becomes the new top without being shown.
				viewControllerStack.add(i + 1, ui);
				return true;
			}
		}
		
		return false;
	}
	
	public void dumpUiStack() {
		Console.println("Current ui stack:");
		for (int i=0; i<viewControllerStack.size();i++) {
			Console.println( i + ": " + viewControllerStack.get(i).getObject().objectId + "\t\t\t" +
					viewControllerStack.get(i).getClass().getName());
		}
	}
	
	public void removeScreen(int i) {
		// Out-of-range indexes are logged and ignored instead of throwing.
		if (i >= 0 &&
				i < this.viewControllerStack.size()) {
			viewControllerStack.remove(i);
			return;
		}
		
		Console.w("Invalid screen index "+ i + ", stack size = " + this.viewControllerStack.size());
	}

	
	public void popTo(int i) {
		Re4ctorViewController v = getCurrentViewController();
		
		// Removes from the end down to i + 1. Example: with a stack of size 5 and i = 2, indices 4
		// and 3 are removed, leaving screen 2 in front.
		for (int index=viewControllerStack.size()-1;index> i;index--) {
			this.removeScreen(index);
		}
		// Shows the new top with the "previous" transition, passing the former front screen as the
		// one disappearing.
		runSetScreenTask(this.viewControllerStack.get(this.viewControllerStack.size()-1),v,"previous");
	}

	public void setLoading(boolean loading) {
		this.setLoading(null, loading,null,true);
	}
	
	public void setLoading(String text_property ,boolean loading) {
		this.setLoading(text_property, loading,null,true);
	}
	
	public void setLoading(boolean loading, UserInterface ui) {
		this.setLoading(null, loading,ui,true);
	}
	
	public void setLoading(String text_property ,boolean loading, UserInterface ui) {
		this.setLoading(text_property, loading,ui,true);
	}
	
	public void setLoading(boolean loading, UserInterface ui, boolean loadingInfoIsCancelable) {
		this.setLoading(null, loading,ui,loadingInfoIsCancelable);
	}

	public void setLoading(final String text_property ,final boolean loading,final UserInterface ui, final boolean loadingInfoIsCancelable) {
		Console.println("Setting loading: " + loading);
		// ignore a repeated call with the same loading state
		if( this.isLoading == loading) return;
		// Set before the task is queued, so a second call that arrives before the dialog shows is
		// already filtered.
		isLoading = loading;
		final Runnable loadingTask = new Runnable() {
			public void run() {
				if(loading){
					try {
						String styleClass = null;
						if (ui != null && ui instanceof Re4ctorViewController) {
					        styleClass = ((Re4ctorViewController)ui).getStyleClass();
						}
						CharSequence info = "";
						// A non-empty text_property is looked up in the current section; an empty
						// or missing value falls back to getLoadingMessage.
						if(text_property != null && text_property.length() > 0) {
							info = reactorController.getCurrentSection().getPropertyValue( text_property);
						}
						if(info == null || info.length() == 0) {
							info = getLoadingMessage(styleClass);
						}
						// Shows an indeterminate dialog with an empty title; whether back can
						// cancel it follows loadingInfoIsCancelable.
						progressDialog = ProgressDialog.show(
								ReactorController.reactorController.getRootActivity(),
								"",info, true, loadingInfoIsCancelable);
						progressDialog.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										// Cancelling closes the dialog itself, so only the flag
										// needs resetting; progressDialog keeps its reference
										// until the next false call.
										isLoading = false;
									}
								});
					} catch (WindowManager.BadTokenException t) {
						// Showing throws BadTokenException when the activity window is no longer
						// valid.
						t.printStackTrace();
					}
				}else {
					try {
						if( progressDialog != null ) progressDialog.dismiss();
					} catch (IllegalArgumentException e) {
						// dismiss throws IllegalArgumentException when the dialog's window is no
						// longer attached; the reference is still cleared below.
						e.printStackTrace();
					}
					progressDialog = null;
				}
			}
		};
		
		// Dialogs must be shown and dismissed on the UI thread, so the work is posted there.
		getRootActivity().runOnUiThread(loadingTask);
	}
	
	public class ScreenPushTask implements Runnable {
		
		public Re4ctorViewController viewController;
		/**
		 * Used when the caller passes a null action.
		 */
		public String transitionAction = "next";
		
		public ScreenPushTask(Re4ctorViewController screen,String action) {
			super();
			viewController = screen;
			if( action != null)
				transitionAction = action;
		}
		
		public void run() {
			// Captured before the add, so the switch knows which screen is leaving.
			Re4ctorViewController v = getCurrentViewController();
			viewControllerStack.add(viewController);
			runSetScreenTask(viewController,v,transitionAction);
			
		}
	}
	
	public class ScreenPopTask implements Runnable {
		
		/**
		 * -1 means no index was given; run uses it to pick a mode.
		 */
		int screenIndex = -1;
		boolean closeScreenInBackground = false;
		
		String sectionId = null;
		String objectId = null;
		String successTarget = null;
		String failTarget = null;
				
				
		public ScreenPopTask() {
			super();
		}
		
		public ScreenPopTask(String sectionId, String objectId, String successTarget, String failTarget) {
			super();
			this.sectionId = sectionId;
			this.objectId = objectId;
			this.successTarget = successTarget;
			this.failTarget = failTarget;
		}
		
		public ScreenPopTask(int i, boolean b) {
			super();
			this.screenIndex = i;
			this.closeScreenInBackground = b;
		}
		
		public void run() {
			// Modes are tried in order: a section and object id pair first, then an index, and
			// with neither, a single pop.
			if (sectionId != null &&
					objectId != null) {
				popTo(sectionId, objectId);
			}
			else if (screenIndex != -1) {
				// With closeScreenInBackground, the screens above the index stay and only that one
				// screen goes. A switch happens only if that screen was in front.
				if (this.closeScreenInBackground) {
					if( screenIndex == viewControllerStack.size()-1 ) { // it's the front screen, so switch to the one below
						popOneScreen();
					}else
					{
						removeScreen( screenIndex);
					}
				}
				else {
					ReactorUIController.this.popTo( screenIndex);
				}
			}
			else popOneScreen();
		}
		
		public void popOneScreen() {
			// The last remaining screen is never popped; the app is exited instead.
			if(viewControllerStack.size() > 1) {
				Re4ctorViewController v = getCurrentViewController();

				removeScreen(viewControllerStack.size()-1);

				Re4ctorViewController next = viewControllerStack.get(viewControllerStack.size()-1);

				runSetScreenTask(next, v, "previous");
			}
			else {
				reactorController.exitApp();
			}
		}
		
		public void popTo(String sectionId, String objectId) {
			// Searches from the front. The success target is invoked even when the match is
			// already in front.
			for (int i = viewControllerStack.size() - 1; i >= 0; i--) {
				UserInterface ui = viewControllerStack.get(i);
				
				if (ui.getSection().getId().equals(sectionId) &&
					ui.getObject().objectId.equals(objectId)) {
					
					// Only switch if this is not already the top UI
					if (i != viewControllerStack.size() - 1) {
						ReactorUIController.this.popTo(i);
					}
					
					// Invoke a success target
					if (successTarget != null) {
						ReactorSection theSection = reactorController.getSection(sectionId);
						theSection.invokeTarget(successTarget);
					}
					
					return;
				}
			}
			
			// Invoke a fail target
			if (failTarget != null) {
				// The fail target is invoked on the named section instead of building anything.
				ReactorSection section = reactorController.getSection(sectionId);
				section.invokeTarget(failTarget);
			}
			else {
				// Not on the stack: create the UI and make it the only screen

				ReactorSection theSection = reactorController.getSection(sectionId);
				if (theSection == null) return;
				ContentObject o = theSection.getObject(objectId);

				if (o instanceof DisplayableObject) {
					DisplayableObject obj = (DisplayableObject) o;

					UserInterface ui = createUI(obj, theSection);
					if (ui != null) {
						// Create this UI and close previous ones

						pushScreen((Re4ctorViewController)ui, "previous");

						// pushScreen runs synchronously, so the new UI is already on top here, and
						// the loop removes every screen below it. Example: [A, B] becomes [A, B,
						// C], then B and A are removed, leaving [C].
						while (viewControllerStack.size() > 1) {
							removeScreen(viewControllerStack.size() - 2);
						}
					}
				}
			}
		}
	}
	
	public class SetScreenTask implements Runnable {
		
		public Re4ctorViewController viewController;
		Re4ctorViewController previousViewController;
		String transitionAction;
		
		public SetScreenTask(Re4ctorViewController v, Re4ctorViewController p, String action) {
			super();
			this.viewController = v;
			this.previousViewController = p;
			this.transitionAction = action;
		}
		
		public void run() {
			// Runs on the UI thread. Hiding the loading dialog after every switch ends any loading
			// shown for the navigation.
			getRootActivity().setScreen(viewController,previousViewController,transitionAction);
			setLoading(false);
		}
		
	}

	public static int getNextUniqueViewId() {
		// The post-increment returns the current value and then advances the counter.
		return nextUniqueViewId++;
	}

	public CharSequence getLoadingMessage(String styleClass) {
		String info = "Loading. Please wait...";
		ReactorSection section = ReactorController.reactorController.getCurrentSection();
		if( section != null) {

			// The "load-txt" style, resolved with styleClass, overrides the built-in text; without
			// a current section the built-in text is used.
			return section.getStyleString("load-txt",styleClass,info);
		}
		return info;
	}
	
	public boolean canClickButtonInUI( Re4ctorViewController vc) {
		
		// Buttons may be clicked when the front screen uses a "dock" menu or vc is the front
		// screen, and then only while nothing is loading.
		if(   "dock".equalsIgnoreCase(getCurrentViewController().getObject().getProperty("menu-type")) ||
				getCurrentViewController() == vc) {
			return !this.isLoading();
		}
		return false;
	}


	public boolean getButtonClicked() {
		return buttonClicked;
	}


	public void setButtonClicked(boolean buttonClicked) {
		this.buttonClicked = buttonClicked;
	}
	
	public AndroidUIFactory getDefaultUIFactory() {
		return defaultUIFactory;
	}

	public boolean isLoading() {
		return isLoading;
	}
}
