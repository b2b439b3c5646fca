/*
 * Hosts the app's root screen: each Android lifecycle, key, menu, permission and activity-result
 * callback is forwarded to Re4ctorApplication and to named hooks on the hook manager. When the
 * config uses a dynamic server, startReactor sets delayReactorStart, which skips that work until
 * startReactor is called again with doDynamicConfigPostLogin true. setScreen swaps view
 * controllers into a ReactorViewFlipper, with optional slide transitions chosen from each
 * section's "transition" style. Listeners for started activities are kept by request code and
 * written to, and read back from, the saved-instance Bundle so they survive the activity being
 * recreated.
 */
package com.dorvovik;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvovik.ui.controller.Re4ctorViewController;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class Re4ctorActivity extends AppCompatActivity {
	/**
	 * Set by showSplashScreen(int, int) and cleared by every setScreen call; onKeyDown uses it to
	 * send Back to exitApp while loading.
	 */
	protected boolean isSplashScreenVisible = false;
	/**
	 * Created on the first setScreen call that attaches a view; it is null before that and again
	 * after onDestroy.
	 */
	public ReactorViewFlipper mainActivityView = null;
	public static final String TRANSITION_NONE = "none";
	public static final String TRANSITION_NEXT = "next";
	public static final String TRANSITION_PREVIOUS = "previous";
	/**
	 * Request code to listener; an entry is removed when its result arrives, and the remaining
	 * entries are saved in onSaveInstanceState.
	 */
	private HashMap<Integer, ActivityResultListener> resultListeners = new HashMap<Integer, ActivityResultListener>();
	/**
	 * Next request code to hand out: the first startActivityWithListener call gets 100, the next
	 * 101, and so on.
	 */
	private int currentRequestCode = 100;
	/**
	 * Static so the value survives the activity being recreated; -1 means it has not been captured
	 * yet.
	 */
	protected static int initialRequestedOrientation = -1;
	/**
	 * Makes appOpenURL fire at most once per intent; onNewIntent resets it.
	 */
	private boolean hasFiredIntentURI = false;
	/**
	 * True while a dynamic-server start waits for login; most callbacks then skip their hooks and
	 * delegate only to super.
	 */
	private boolean delayReactorStart = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before any content is set, and startReactor may already
		// set content through the splash screen or setScreen.
		if (Re4ctorApplication.currentApp.getRe4ctorConfig().isCustomTitleEnabled()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// Runs before super.onCreate; when the config uses a dynamic server this call only sets
		// delayReactorStart and returns.
		startReactor(savedInstanceState, false, null, null);
		super.onCreate(savedInstanceState);

	}

	/**
	 * Same as the four-argument form, but stores no credentials.
	 */
	protected void startReactor(Bundle oldBundle, boolean doDynamicConfigPostLogin) {
		startReactor(oldBundle, doDynamicConfigPostLogin, null, null);
	}

	/**
	 * Example: with a dynamic server and doDynamicConfigPostLogin false, the flag becomes true and
	 * nothing else runs. With true, or with no dynamic server, the app is started, the screen is
	 * shown, saved listeners are restored and the activityOnCreate hook fires.
	 */
	protected void startReactor(Bundle oldBundle, boolean doDynamicConfigPostLogin, String username, String password) {
		if (Re4ctorApplication.currentApp.getRe4ctorConfig().isDynamicServer()) {
			if (doDynamicConfigPostLogin) {
				delayReactorStart = false;
			} else {
				delayReactorStart = true;
			}
		} else {
			delayReactorStart = false;
		}
		if (delayReactorStart) {
			return;
		}
		if (!Re4ctorApplication.currentApp.isRe4ctorRunning()) {
			Re4ctorApplication.currentApp.initRe4ctor();
			// Credentials are only saved when this call is the one that initializes the app.
			if (username != null) {
				Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty("dynamic_server_username", username);
			}
			if (password != null) {
				Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty("dynamic_server_password", password);
			}
		}
		Console.println("onCreate");
		ReactorController.reactorController.setRootActivity(this);
		// Captured only once, so a later resetToInitialRequestedOrientation restores the first
		// activity's orientation.
		if (initialRequestedOrientation == -1) {
			initialRequestedOrientation = getRequestedOrientation();
		}

		// Resizes the window when the soft keyboard opens instead of letting it cover the content.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Disable status bar if config property is set
		if (!Re4ctorApplication.currentApp.getRe4ctorConfig().isStatusBarEnabled()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Reuse an existing view controller if there is one, otherwise show the splash screen
		Re4ctorViewController vc = ReactorController.reactorController.uiController.getCurrentViewController();
		// An existing controller, as after recreation, is attached again with no transition;
		// otherwise the splash screen stands in until one is set.
		if (vc != null) {
			Console.println("Showing old view controller");
			setScreen(vc, null, Re4ctorActivity.TRANSITION_NONE);
		} else {
			Console.println("Showing splash screen");
			showSplashScreen();
		}
		Re4ctorApplication.currentApp.startRe4ctor();

		deleteTempFiles();

		// The int array lists the saved request codes, and each listener is stored under
		// "ActivityResultListener#" plus its code. Each restored listener is given the current
		// view controller before it is put back into the map.
		if (oldBundle != null) {
			int resultListenerSize[] = oldBundle
					.getIntArray("ActivityResultListeners");
			if (resultListenerSize != null) {
				for (int i : resultListenerSize) {
					Object o = oldBundle
							.getSerializable("ActivityResultListener#" + i);
					if (o != null) {
						ActivityResultListener listener = ((ActivityResultListener) o);
						listener.handlePostDeserialize(ReactorController.reactorController.uiController.getCurrentViewController());
						resultListeners.put(i, listener);
					}
				}
			}
		}
		
		HashMap<String,Object> args = new HashMap<String,Object>();
		args.put("activity", this);
		args.put("intent", getIntent());
		
		Re4ctorApplication.currentApp.reactorController.getHookManager().throwHook("activityOnCreate", args);
		
	}

	public void showSplashScreen() {
	}

	public void showSplashScreen(int resourceId, int backgroundColor) {
		ImageView splash = new ImageView(this);
		splash.setBackgroundColor(backgroundColor);
		splash.setScaleType(ImageView.ScaleType.CENTER);
		splash.setImageResource(resourceId);
		this.setContentView(splash);
		isSplashScreenVisible = true;
	}

	@Override
	protected void onStart() {
		Console.println("onStart");
		super.onStart();
		// super.onStart runs first; the hook is skipped while the start is delayed.
		if (delayReactorStart) {
			return;
		}
		
		HashMap<String,Object> args = new HashMap<String,Object>();
		args.put("activity", this);
		args.put("intent", getIntent());
		Re4ctorApplication.currentApp.reactorController.getHookManager().throwHook("activityOnStart", args);
		
	}

	@Override
	protected void onRestart() {
		Console.println("onRestart");
		super.onRestart();
		if (delayReactorStart) {
			return;
		}
		
		// Unlike the other lifecycle hooks, this one gets no intent.
		HashMap<String,Object> args = new HashMap<String,Object>();
		args.put("activity", this);
		
		Re4ctorApplication.currentApp.reactorController.getHookManager().throwHook("activityOnRestart", args);
		
	}

	@Override
	protected void onResume() {
		Console.println("onResume");
		// While delayed, only the framework's onResume runs.
		if (delayReactorStart) {
			super.onResume();
			return;
		}
		HashMap<String,Object> args = new HashMap<String, Object>();
		args.put("activity",this);
		args.put("intent", getIntent());
		
		// Order: hook, then app resume, then super, then the one-time URL hook, then the current
		// section's target.
		Re4ctorApplication.currentApp.reactorController.getHookManager().throwHook("activityOnResume", args);
		Re4ctorApplication.currentApp.onActivityResume(this);
		super.onResume();
		// The flag is set even when the intent has no data, so later resumes do not fire
		// appOpenURL for the same intent.
		if (!hasFiredIntentURI) {
			Uri uri = getIntent().getData();
			if (uri != null) {
				args = new HashMap<String,Object>();
				args.put("uri", uri);
				args.put("activity", this);
				
				Re4ctorApplication.currentApp.reactorController.getHookManager().throwHook("appOpenURL",args);
				
			}
			hasFiredIntentURI = true;
		}
		
		if (Re4ctorApplication.currentApp.reactorController.getCurrentSection()!=null) {
			Re4ctorApplication.currentApp.reactorController.getCurrentSection().invokeTarget("activityOnResume");
		}
				
	}

	@Override
	protected void onPostResume() {
		Console.println("onPostResume");
		super.onPostResume();
		if (delayReactorStart) {
			return;
		}
		HashMap<String,Object> args = new HashMap<String,Object>();
		args.put("activity", this);
		args.put("intent", getIntent());
		
		Re4ctorApplication.currentApp.reactorController.getHookManager().throwHook("activityOnPostResume", args);
		
		
	}
	
	@Override
	protected void onPause() {
		Console.println("onPause");
		if (delayReactorStart) {
			super.onPause();
			return;
		}
		HashMap<String,Object> args = new HashMap<String,Object>();
		args.put("activity",this);
		
		Re4ctorApplication.currentApp.reactorController.getHookManager().throwHook("activityOnPause",args);
		// Certificates denied during this foreground session are forgotten on each pause.
		Re4ctorApplication.currentApp.reactorController.getSecurityHandler().resetDeniedCertificates();
		Re4ctorApplication.currentApp.onActivityPause(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		Console.println("onStop");
		if (delayReactorStart) {
			super.onStop();
			return;
		}
		HashMap<String,Object> args = new HashMap<String,Object>();
		args.put("activity",this);
		
		Re4ctorApplication.currentApp.reactorController.getHookManager().throwHook("activityOnStop",args);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Console.println("onDestroy");
		if (delayReactorStart) {
			super.onDestroy();
			return;
		}
		HashMap<String,Object> args = new HashMap<String,Object>();
		args.put("activity",this);
		Re4ctorApplication.currentApp.reactorController.getHookManager().throwHook("activityOnDestroy", args);
		// Detaches all controller views so they can be attached to a new flipper later.
		if (mainActivityView != null) {
			mainActivityView.removeAllViews();
			mainActivityView = null;
		}

		deleteTempFiles();

		super.onDestroy();
	}

	/**
	 * The return code indicates whether the key has been consumed or not
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Console.println("key pressed: " + keyCode);
		// Back is always consumed. While delayed it finishes the activity. On the splash screen it
		// calls exitApp and then still passes Back to the current view controller, if there is
		// one.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (delayReactorStart) {
				finish();
				return true;
			}
			if (isSplashScreenVisible) {
				// Let the Reactor Controller handle what happens on back button
				// while loading
				ReactorController.reactorController.exitApp();
			}
			Re4ctorViewController vc = ReactorController.reactorController.uiController.getCurrentViewController();
			if (vc != null)
			{
				vc.backSelected();
			}
			return true;
		}

		// Menu is consumed so the default handling does not run.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		// S dumps the UI stack but is not consumed, so it returns false.
		if (keyCode == KeyEvent.KEYCODE_S) {
			ReactorController.reactorController.uiController.dumpUiStack();
		}
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent lets getIntent return the new intent, and clearing the flag makes the next
		// onResume fire appOpenURL for its data.
		if (delayReactorStart) {
			return;
		}
		HashMap<String,Object> args = new HashMap<String,Object>();
		args.put("activity",this);
		args.put("intent", intent);
		Re4ctorApplication.currentApp.reactorController.getHookManager().throwHook("activityOnNewIntent", args);
		super.onNewIntent(intent);
		setIntent(intent);
		hasFiredIntentURI = false;
	}


	/**
	 * Calls viewWillDisappear on old, then viewWillAppear on controller, then attaches the view,
	 * then viewDidAppear on controller and viewDidDisappear on old.
	 */
	public void setScreen(Re4ctorViewController controller, Re4ctorViewController old, String showStyle) {
		View view = controller.getView();

		if (old != null) {
			old.viewWillDisappear();
		}
		controller.viewWillAppear();

		if (mainActivityView == null) {
			// For the dynamic-server login controller no flipper is created and nothing is
			// attached, though the appear and disappear callbacks still run.
			if (Re4ctorApplication.currentApp.getRe4ctorConfig().isDynamicServer() && controller.getObject().objectId.equals("login")) {
				
			}
			else {
				mainActivityView = new ReactorViewFlipper(this);
				// addView throws IllegalStateException when the view still has a parent, for
				// example a flipper from an earlier activity. The catch detaches the view from
				// that parent and retries; the cast expects the parent to be a ReactorViewFlipper.
				try {
					mainActivityView.addView(view, new LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					setContentView(
							mainActivityView,
							new LayoutParams(LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT));
				} catch (IllegalStateException e) {
					Console.println("Controller view still had an old view flipper set as parent, removing the old parent view...");
					ReactorViewFlipper rvf = (ReactorViewFlipper)view.getParent();
					rvf.removeView(view);
					mainActivityView.addView(view, new LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					setContentView(
							mainActivityView,
							new LayoutParams(LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT));
				}				
			}
		} else {
			// When neither the old nor the new section styles a "transition" (the default is
			// "none"), all children are cleared before the new view is added.
			if (old != null && old.getSection().getStyleString("transition", old.getStyleClass(), "none").equals("none") && controller.getSection().getStyleString("transition", controller.getStyleClass(), "none").equals("none") ) {
				mainActivityView.removeAllViews();
			}
			mainActivityView.addView(view, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// NEXT uses the new controller's style and PREVIOUS the old one's. Example: NEXT with
			// "SLIDE" slides in from the right and out to the left, then calls showNext. Any other
			// case clears both animations.
			if (showStyle != null && !showStyle.equals(TRANSITION_NONE)) {
				if (showStyle.equals(TRANSITION_NEXT)) {
					if (controller.getSection().getStyleString("transition", controller.getStyleClass(), "none").equals("SLIDE")) {						
						mainActivityView.setInAnimation(inFromRightAnimation());
						mainActivityView.setOutAnimation(outToLeftAnimation());
						mainActivityView.showNext();
					} else {
						mainActivityView.setInAnimation(null);
						mainActivityView.setOutAnimation(null);
					}
				} else if (showStyle.equals(TRANSITION_PREVIOUS)) {
					if (old != null) {
						if (old.getSection().getStyleString("transition", old.getStyleClass(), "none").equals("SLIDE")) {						
							mainActivityView.setInAnimation(inFromLeftAnimation());
							mainActivityView.setOutAnimation(outToRightAnimation());
							mainActivityView.showPrevious();
						} else {
							mainActivityView.setInAnimation(null);
							mainActivityView.setOutAnimation(null);
						}
					}
				} else {
					mainActivityView.setInAnimation(null);
					mainActivityView.setOutAnimation(null);
				}
			} else {
				mainActivityView.setInAnimation(null);
				mainActivityView.setOutAnimation(null);
			}
			// The old view is removed only after the flipper has switched, and never when the same
			// controller is shown again.
			if (old != null && controller != old) {
				mainActivityView.removeView(old.getView());
			}
		}

		isSplashScreenVisible = false;
		controller.viewDidAppear();
		if (old != null) {
			old.viewDidDisappear();
		}
	}

	public void resetToInitialRequestedOrientation() {
		setRequestedOrientation(initialRequestedOrientation);
	}

	/**
	 * The class and its static no-argument deleteTempFiles method are looked up by reflection. Any
	 * Throwable, including a missing class, is logged and not rethrown.
	 */
	public void deleteTempFiles() {
		try {
			Class<?> tmpVideoRecorderClass = Class
					.forName("com.dorvovik.ui.view.ReactorVideoRecorderView");
			Method deleteFilesMethod = tmpVideoRecorderClass
					.getMethod("deleteTempFiles");
			deleteFilesMethod.invoke(null);
		} catch (Throwable ex) {
			Console.println("Could not delete temp video files, probably running on old Android version");
		}
	}

	/**
	 * Returns the request code so the caller can match it later; the listener stays registered
	 * until its result arrives.
	 */
	public int startActivityWithListener(Intent intent,
			ActivityResultListener listener) {
		int requestCode = currentRequestCode++;
		resultListeners.put(Integer.valueOf(requestCode), listener);
		startActivityForResult(intent, requestCode);
		return requestCode;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (delayReactorStart) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
		// remove means each listener is called at most once; an exception it throws is logged and
		// does not reach the framework.
		ActivityResultListener listener = resultListeners.remove(Integer
				.valueOf(requestCode));
		if (listener != null) {
			try {
				listener.onActivityResult(requestCode, resultCode, data);

			} catch (Throwable t) {
				Console.println("Could not perform onActivityResult", t);
			}
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (delayReactorStart) {
			return;
		}
		// Example: with listeners 100 and 101, it writes "ActivityResultListener#100" and
		// "ActivityResultListener#101" plus the array [100, 101], which startReactor reads back.
		int index = 0;
		int[] resultListenerSize = new int[resultListeners.keySet().size()];
		for (Map.Entry<Integer, ActivityResultListener> resultListenerEntry : resultListeners
				.entrySet()) {
			Integer requestCode = resultListenerEntry.getKey();
			ActivityResultListener listener = resultListenerEntry.getValue();
			outState.putSerializable("ActivityResultListener#" + requestCode,
					listener);
			resultListenerSize[index] = requestCode;
			index++;
		}
		outState.putIntArray("ActivityResultListeners", resultListenerSize);
		super.onSaveInstanceState(outState);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (delayReactorStart) {
			return;
		}
		// Menu contents come from the current view controller.
		ReactorController.reactorController.uiController.getCurrentViewController().onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (delayReactorStart) {
			return false;
		}
		return ReactorController.reactorController.uiController.getCurrentViewController().onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true lets the menu be shown; its items are filled in by hooks in
		// onPrepareOptionsMenu.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (delayReactorStart) {
			return false;
		}
		HashMap<String,Object> args = new HashMap<String,Object>();
		args.put("menu", menu);
		args.put("activity",this);
		
		// Hooks get the menu and can change it before it is displayed; returning true keeps it
		// displayable.
		ReactorController.reactorController.getHookManager().throwHook("onPrepareOptionsMenu", args);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (delayReactorStart) {
			return false;
		}
		HashMap<String,Object> args = new HashMap<String,Object>();
		args.put("menu_item",menuItem);
		args.put("activity",this);
		
		// Always reports the item as handled once the hook has run.
		ReactorController.reactorController.getHookManager().throwHook("onOptionsItemSelected", args);
		return true;
	}
	
	private Animation inFromRightAnimation() {
		// RELATIVE_TO_PARENT 1.0 to 0.0 on X starts one parent width to the right and ends in
		// place, over 300 ms with an accelerating curve.
		Animation inFromRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromRight.setDuration(300);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
		}
		private Animation outToLeftAnimation() {
		// Moves the outgoing view from its place to one parent width to the left.
		Animation outtoLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		outtoLeft.setDuration(300);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
		}
		private Animation inFromLeftAnimation() {
			// Starts one parent width to the left and ends in place, for backward navigation.
			Animation inFromLeft = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
			);
			inFromLeft.setDuration(300);
			inFromLeft.setInterpolator(new AccelerateInterpolator());
			return inFromLeft;
			}
			private Animation outToRightAnimation() {
			// Moves the outgoing view one parent width to the right.
			Animation outtoRight = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
			);
			outtoRight.setDuration(300);
			outtoRight.setInterpolator(new AccelerateInterpolator());
			return outtoRight;
			}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Pass the result to the geolocation API in case it requested permission without us asking 
		Console.println("onRequestPermissionsResult");
		// With no controller yet, it returns before the location manager, the hook or super are
		// called.
		ReactorController rc= Re4ctorApplication.currentApp.reactorController;
		if(rc==null){
			return;
		}
        // The location manager sees the result first, then the hook, then super.
        if(rc.getLocationManager()!=null) {
			rc.getLocationManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

		HashMap<String,Object> args = new HashMap<String, Object>();
		args.put("requestCode",requestCode);
		args.put("permissions", permissions);
		args.put("grantResults", grantResults);

		rc.getHookManager().throwHook("onRequestPermissionsResult",args);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	/**
	 * Returns the static value captured by the first startReactor call, or -1 if none has run yet.
	 */
	public int getInitialRequestedOrientation() {
		return initialRequestedOrientation;
	}
}
