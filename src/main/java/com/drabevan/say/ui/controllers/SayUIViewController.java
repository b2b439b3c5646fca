/*
 * Provides the shared base for screen controllers. Subclasses supply the model through getModel,
 * and the helpers here build styled text views, backgrounds and cursor or hint colours, convert
 * between dp and pixels, and size logos and ad space from the display metrics. Navigation goes
 * through the model: invokeNextButton sends getAnswer() together with any action answer picked in
 * the custom-button dialog. That dialog relies on getNavigationContainer having loaded
 * actionButton and created navigationContainer. Lifecycle callbacks pass the banner view, when one
 * is set, to the reactor's hook manager, and the title bar, navigation container and typeface are
 * each built once and then reused.
 */
package com.drabevan.say.ui.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.drabevan.say.ui.R;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.interfaces.SayUIQuestionInterface;
import com.drabevan.say.ui.items.SayUIActionButton;
import com.drabevan.say.ui.items.SayUIImageViewLayout;
import com.drabevan.say.ui.items.SayUINavigationContainer;
import com.drabevan.say.ui.items.SayUITopTitlebar;
import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.util.HtmlHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base view controller class, both for the question and the webview screens
 *
 */
public abstract class SayUIViewController {
  public static final int BLACK_COLOR = Color.parseColor("#000000");
  public static final int WHITE_COLOR = Color.parseColor("#FFFFFF");
  /**
   * When true, invokePreviousButton returns without reaching the model; disableNextButton does the
   * same for invokeNextButton.
   */
  public boolean disablePreviousButton = false;
  public boolean disableNextButton = false;
  public SayUINavigationContainer navigationContainer;
  public String actionButtonText;
  public SayUIActionButton actionButton;
  public ViewGroup rootView;
  View bannerView;
  /**
   * Counter behind generateViewId, shared by all instances and updated by compare-and-set so
   * concurrent callers never receive the same id.
   */
  private final static AtomicInteger sNextGeneratedId = new AtomicInteger(1);

  private Typeface MuliTypeface;

  private SayUITopTitlebar topTitleBar;

  private SayUIImageViewLayout imageView;

  /**
   * Holds the id, as a string, of the action chosen in the custom-button dialog, and is sent with
   * the next answer in invokeNextButton.
   */
  String actionAnswer;

  public SayUIViewController(Context context) {
  }

  public SayUIViewController(Context context, AttributeSet attrs) {
  }

  public SayUIViewController(Context context, AttributeSet attrs, int defStyle) {
  }

  /**
   * Gets the phones screensize
   *
   * @param context Context
   * @return Point with screen width and height
   */
  public static Point getScreenSize(Context context) {
    // If getSize throws anything, the display's getWidth and getHeight fill the point instead.
    Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    Point out = new Point();
    try {
      display.getSize(out);
    } catch (Throwable e) {
      out.x = display.getWidth();
      out.y = display.getHeight();
    }

    return out;
  }

  public abstract SayUIInterface getModel();

  /**
   * Sets a custom font for View objects
   *
   * @param context Context
   * @param v       View
   */
  public void setCustomFontForView(Context context, View v) {
  }

  /**
   * Builds a full-width question label sized from text_size_large, with 20dp of padding above and
   * below, and hands it to setCustomFontForView.
   */
  public TextView getQuestionTextView(Context context, CharSequence text, int color) {
    TextView view = new TextView(context);
    view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    view.setText(text);
    view.setTextColor(color);
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_large));
    view.setPadding(0, getDpInPx(context, 20), 0, getDpInPx(context, 20));
    setCustomFontForView(context, view);
    return view;
  }

  /**
   * Same as the question label but sized from text_size_small, with only 5dp of top padding so it
   * sits close to the text above it.
   */
  public TextView getSubtitleTextView(Context context, String text, int color) {
    TextView view = new TextView(context);
    view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    view.setText(text);
    view.setTextColor(color);
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_small));
    view.setPadding(0, getDpInPx(context, 5), 0, getDpInPx(context, 20));
    setCustomFontForView(context, view);
    return view;
  }

  protected void setTextViewHTML(TextView text, String html, int linkColor) {
    // Converts the HTML, then replaces every URLSpan so that link taps go to the model instead of
    // the system. LinkMovementMethod is required, or the spans draw as links but never receive
    // clicks.
    CharSequence sequence = HtmlHelper.fromHtml(html, true);

    SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
    URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
    for (URLSpan span : urls) {
      makeLinksClickable(strBuilder, span);
    }
    text.setText(strBuilder);
    text.setLinkTextColor(linkColor);
    text.setLinksClickable(true);
    text.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /**
   * Swaps one span for a subclass over the same start, end and flags whose onClick calls
   * getModel().openUrl. The original is removed afterwards so only the new span handles the range.
   */
  protected void makeLinksClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
    int start = strBuilder.getSpanStart(span);
    int end = strBuilder.getSpanEnd(span);
    int flags = strBuilder.getSpanFlags(span);
    URLSpan clickable = new URLSpan(span.getURL()) {
      @Override
      public void onClick(View view) {
        // Let the model open the link
        getModel().openUrl(this.getURL());
      }
    };
    strBuilder.setSpan(clickable, start, end, flags);
    strBuilder.removeSpan(span);
  }

  public void setGradientColorsWithStroke(View view, int width, int strokeColorId, int bkgColor) {
    // Uses a default corner radius of 8 pixels.
    setGradientColorsWithStroke(view, width, 8, strokeColorId, bkgColor);
  }

  public static void setCursorColor(EditText editText, int color) {
    // From Android Q the cursor drawable is public and is tinted directly; older versions fall
    // back to reflection.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      if (editText.getTextCursorDrawable() != null) {
        editText.getTextCursorDrawable().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
      }
    } else {
      setCursorDrawableColor(color, editText);
    }
  }

  /**
   * Reads the cursor resource id from the TextView, loads and tints that drawable, and stores it
   * twice in the editor's cursor array. Any reflection failure is printed, and the cursor keeps
   * its old colour.
   */
  public static void setCursorDrawableColor(int color, EditText editText) {
    try {
      Field cursorRes = TextView.class.getDeclaredField("mCursorDrawableRes");
      cursorRes.setAccessible(true);
      int cursorDrawableId = cursorRes.getInt(editText);

      Field editorField = TextView.class.getDeclaredField("mEditor");
      editorField.setAccessible(true);
      Object editor = editorField.get(editText);

      Drawable drawable = ContextCompat.getDrawable(editText.getContext(), cursorDrawableId);
      drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      Drawable[] drawables = {drawable, drawable};

      Field cursorDrawableField = editor.getClass().getDeclaredField("mCursorDrawable");
      cursorDrawableField.setAccessible(true);
      cursorDrawableField.set(editor, drawables);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setInputTextLayoutColor(int currentHintTextColor, TextInputLayout editText) {
    try {
      // Set hint and label colors
      Field field = editText.getClass().getDeclaredField("focusedTextColor");
      field.setAccessible(true);
      // A single state set with no states matches every view state, so the one colour applies
      // focused or not.
      int[][] states = new int[][]{
          new int[]{}
      };
      int[] colors = new int[]{
          currentHintTextColor
      };

      ColorStateList myList = new ColorStateList(states, colors);
      field.set(editText, myList);

      // Set hint colors
      field = TextInputLayout.class.getDeclaredField("defaultHintTextColor");
      field.setAccessible(true);
      field.set(editText, myList);

      // updateLabelState(true) redraws the label so the new colours show without waiting for a
      // focus change.
      Method method = editText.getClass().getDeclaredMethod("updateLabelState", boolean.class);
      method.setAccessible(true);
      method.invoke(editText, true);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setGradientColorsWithStroke(View view, int strokeWidth, float cornerRadius,
                                          int strokeColorId, int bkgColor) {
    // Both gradient stops use the same colour, giving a solid fill. strokeColorId goes straight to
    // setStroke as a colour value, not as a resource id.
    GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{bkgColor, bkgColor});
    gradient.setShape(GradientDrawable.RECTANGLE);
    // Round all corners
    gradient.setCornerRadius(cornerRadius);
    gradient.setStroke(strokeWidth, strokeColorId);
    // Assign the shape to the view
    view.setBackgroundDrawable(gradient);
  }

  public void setGradientColorsWithStrokeTopCorners(View view, int strokeWidth, float cornerRadius,
                                                    int strokeColorId, int bkgColor) {
    GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{bkgColor, bkgColor});
    gradient.setShape(GradientDrawable.RECTANGLE);
    gradient.setCornerRadius(cornerRadius);
    // Round only the top corners
    gradient.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0});
    gradient.setStroke(strokeWidth, strokeColorId);
    // Assign the shape to the view
    view.setBackgroundDrawable(gradient);
  }

  public void setGradientColorsWithStrokeBottomCorners(View view, int strokeWidth, float cornerRadius,
                                                       int strokeColorId, int bkgColor) {
    GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{bkgColor, bkgColor});
    gradient.setShape(GradientDrawable.RECTANGLE);
    gradient.setCornerRadius(cornerRadius);
    // Round only the bottom corners
    gradient.setCornerRadii(new float[]{0, 0, 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius});
    gradient.setStroke(strokeWidth, strokeColorId);
    // Assign the shape to the view
    view.setBackgroundDrawable(gradient);
  }

  public void setGradientColorsWithShadow(View view, int startColor, int endColor) {
    GradientDrawable border = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{Color.GRAY, Color.GRAY});
    border.setShape(GradientDrawable.RECTANGLE);
    border.setCornerRadius(8);

    GradientDrawable background = new GradientDrawable(
        GradientDrawable.Orientation.BOTTOM_TOP,
        new int[]{startColor, endColor});

    background.setShape(GradientDrawable.RECTANGLE);
    background.setCornerRadius(8);

    // Offset grey layer behind the gradient acts as a shadow
    Drawable[] drawables = {border, background};
    LayerDrawable ld = new LayerDrawable(drawables);
    // The grey layer is pushed 3px right and down and the gradient is pulled 3px in from the right
    // and bottom, so a 3px grey strip shows along the right and bottom edges.
    ld.setLayerInset(0, 3, 3, 0, 0);
    ld.setLayerInset(1, 0, 0, 3, 3);
    view.setBackgroundDrawable(ld);
  }

  public void viewWillAppear() {
  }

  public void viewDidAppear() {
  }

  /**
   * When a banner view is set, it is passed to the hook manager under the destroy hook; pause and
   * resume below do the same with their own hook names.
   */
  public void viewWillDisappear() {
    if (bannerView != null) {
      HashMap hookData = new HashMap();
      hookData.put("admob_view", bannerView);
      ReactorController.reactorController.getHookManager().throwHook("destroyAdMobView", hookData);
    }
  }

  public void onActivityPause() {
    if (bannerView != null) {
      HashMap hookData = new HashMap();
      hookData.put("admob_view", bannerView);
      ReactorController.reactorController.getHookManager().throwHook("pauseAdMobView", hookData);
    }
  }

  public void onActivityResume() {
    if (bannerView != null) {
      HashMap hookData = new HashMap();
      hookData.put("admob_view", bannerView);
      ReactorController.reactorController.getHookManager().throwHook("resumeAdMobView", hookData);
    }
  }

  /**
   * Returning true lets the back action proceed; subclasses override this to add their own
   * handling.
   */
  public boolean backSelected() {
    return true;
  }

  public boolean isBackDisabled() {
    // Shows a toast when the model blocks going back and returns the same flag, so callers only
    // need to test the result.
    if (getModel().isBackButtonDisabled()) {
      Toast.makeText(rootView.getContext(), "Back button is disabled in this survey", Toast.LENGTH_SHORT).show();
    }
    return getModel().isBackButtonDisabled();
  }

  /**
   * Only models that implement SayUIQuestionInterface can navigate; with any other model this call
   * does nothing.
   */
  public void invokePreviousButton() {
    if (disablePreviousButton) {
      return;
    } else if (getModel() instanceof SayUIQuestionInterface) {
      ((SayUIQuestionInterface) getModel()).invokePreviousButton();
    }
  }

  public void invokeNextButton() {
    if (disableNextButton) {
      return;
    } else if (getModel() instanceof SayUIQuestionInterface) {
      ((SayUIQuestionInterface) getModel()).invokeNextButton(this.getAnswer(), this.actionAnswer);
    }
  }

  public void invokeCustomButton() {
    if (actionButton == null) return;

    // With no configured actions nothing is shown.
    if (actionButton.getActionButtons().size() > 0) {
      AlertDialog.Builder dialog = new AlertDialog.Builder(getModel().getRootActivity());

      if (actionButton.getLabel() != null && !actionButton.getLabel().isEmpty()) {
        dialog.setTitle(actionButton.getLabel());
      }

      //Next or Skip button on the alert
      List<String> actionButtons = new ArrayList<>();
      final List<Integer> actionIndices = new ArrayList<>();
      // When navigation shares the action button, the dialog list starts with a Next or Skip entry
      // that matches the current navigation state.
      if (this.navigationContainer.getCurrentNavigationState() == SayUINavigationContainer.NavigationState.StateNext && !this.navigationContainer.useSeparateActionButton()) {
        actionButtons.add(getModel().getStyleString("cmd-next-txt", "Next"));
      } else if (this.navigationContainer.getCurrentNavigationState() == SayUINavigationContainer.NavigationState.StateSkip && !this.navigationContainer.useSeparateActionButton()) {
        actionButtons.add(getModel().getStyleString("cmd-skip-txt", "Skip"));
      }

      // Entries with an empty label are not listed; actionIndices maps list positions back to the
      // action button indices.
      for (int i = 0; i < actionButton.getActionButtons().size(); i++) {
        if (!actionButton.getActionButtons().get(i).optString("label").equals("")) {
          actionButtons.add(actionButton.getActionButtons().get(i).optString("label"));
          actionIndices.add(i);
        }
      }

      dialog.setItems(actionButtons.toArray(new CharSequence[actionButtons.size()]), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // The 'which' argument contains the index position
          // of the selected item
          if (which != 0 || navigationContainer.useSeparateActionButton()) {
            if (!navigationContainer.useSeparateActionButton()) {
              which--;
            }
            int leadToId = actionButton.getActionButtons().get(actionIndices.get(which)).optInt("id");
            actionAnswer = String.valueOf(leadToId);
          }
          invokeNextButton();
        }
      });

      dialog.setNegativeButton(getModel().getStyleString("cmd-close-txt", "Cancel"),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          });

      AlertDialog alertDialog = dialog.create();

      alertDialog.show();
    }
    return;
  }

  public Typeface getTypeFace(Context context) {
    // The font is loaded once and cached. A failed load leaves the cache null, so the next call
    // tries again.
    if (MuliTypeface == null) {
      MuliTypeface = getFontFromResource(context, R.raw.arsenalregular);
    }
    return MuliTypeface;
  }

  private Typeface getFontFromResource(Context context, int resourceID) {
    try {
      InputStream inputStream = context.getResources().openRawResource(resourceID);
      // Typeface.createFromFile needs a file path, so the raw resource is copied into the cache
      // directory, loaded from there, and then deleted.
      final File tempFile = new File(context.getCacheDir() + "/tmp.raw");

      byte[] buffer = new byte[inputStream.available()];
      BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempFile));

      int l = 0;
      while ((l = inputStream.read(buffer)) > 0) {
        bos.write(buffer, 0, l);
      }
      bos.close();

      Typeface t = Typeface.createFromFile(tempFile);
      tempFile.delete();
      return t;
    } catch (IOException e) {
      // A read or write failure returns null, which callers get as the typeface.
      Console.println("Could not load font");
      return null;
    }
  }

  public static int generateViewId() {
    for (; ; ) {
      final int result = sNextGeneratedId.get();
      // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
      int newValue = result + 1;
      if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
      // Returns the value seen before the increment and retries if another thread changed the
      // counter first. Example: when the counter is 0x00FFFFFF, that value is returned and 1 is
      // stored.
      if (sNextGeneratedId.compareAndSet(result, newValue)) {
        return result;
      }
    }
  }

  protected float getScreenHeightInDP(Context context) {
    DisplayMetrics metrics = new DisplayMetrics();
    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
    // Dividing by density turns pixels into dp, for example 1920px / 3.0 = 640dp.
    return metrics.heightPixels / metrics.density;
  }

  protected float getScreenWidthInDP(Context context) {
    DisplayMetrics metrics = new DisplayMetrics();
    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
    return metrics.widthPixels / metrics.density;
  }

  protected int getDPInPixels(int dp, Context context) {
    DisplayMetrics metrics = new DisplayMetrics();
    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
  }

  protected View getBannerView() {
    return null;
  }


  /**
   * Picks a banner height from the screen height in dp: up to 400 gives 32, up to 720 gives 50,
   * and anything taller gives 90. Example: 640dp gives 50.
   */
  protected int getAdHeightInDP(Context context) {
    float pixelDPHeight = getScreenHeightInDP(context);
    if (pixelDPHeight <= 400) {
      return 32;
    } else if (pixelDPHeight > 400 && pixelDPHeight <= 720) {
      return 50;
    } else {
      return 90;
    }
  }

  public int getDpInPx(Context context, int dp) {
    float density = context.getResources().getDisplayMetrics().density;
    // Adding 0.5 before the int cast rounds to the nearest pixel, for example 20dp at density
    // 2.625 gives 52.5 + 0.5 = 53.
    return (int) ((float) dp * density + 0.5f);
  }

  public int getPxInDp(Context context, int px) {
    float density = context.getResources().getDisplayMetrics().density;
    // Rounds the same way, for example 53px at density 2.625 gives 20.19 + 0.5, which is 20.
    return (int) ((float) px / density + 0.5f);
  }

  /**
   * Drawables that are not bitmaps are returned unscaled.
   */
  public Drawable scaleLogoImage(Drawable image, Context context) {
    if (!(image instanceof BitmapDrawable)) {
      return image;
    }

    Bitmap b = ((BitmapDrawable) image).getBitmap();

    int heightRatio = b.getHeight();
    int widthRatio = b.getWidth();
    DisplayMetrics metrics = new DisplayMetrics();
    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
    int presetX = (int) context.getResources().getDimension(R.dimen.activity_vertical_margin);
    // The target width is 70% of the screen width minus both margins. Example: a 1080px screen
    // with 48px margins leaves 984px, so the target is 688.8px.
    double maxWidth = (metrics.widthPixels - (2 * presetX)) * 0.7;
    double widthScale = maxWidth / b.getWidth();

    double resultHeight = widthScale * b.getHeight();
    // If that width makes the logo taller than 30% of the usable width, the scale is set by height
    // instead. Example: a 400x200 bitmap would reach 344.4px high against a 295.2px cap, so the
    // scale becomes 295.2 / 200 = 1.476 and the result is 590x295.
    if (resultHeight >= 0.3 * (metrics.widthPixels - (2 * presetX))) {
      widthScale = (0.3 * (metrics.widthPixels - (2 * presetX))) / b.getHeight();
    }

    int newWidth = (int) (b.getWidth() * widthScale);
    int newHeight = (int) (b.getHeight() * widthScale);

    Bitmap resized = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
    Drawable returnable = new BitmapDrawable(context.getResources(), resized);
    return returnable;
  }

  public int adjustAlpha(int color, float factor) {
    // Only the alpha channel is scaled, for example alpha 255 with factor 0.5 rounds to 128.
    int alpha = Math.round(Color.alpha(color) * factor);
    int red = Color.red(color);
    int green = Color.green(color);
    int blue = Color.blue(color);
    return Color.argb(alpha, red, green, blue);
  }

  public void showBuild(String version, String branch, String buildNr, Context context, RelativeLayout returnLayout) {
    TextView builLabel = new TextView(context);
    builLabel.setText("Version: " + version + "\nBuildNr: " + buildNr + "\nBranch: " + branch);
    builLabel.setTextSize(10);
    builLabel.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
    builLabel.setGravity(Gravity.END);

    // The label is added first because a new TextView has no layout params until its parent
    // supplies RelativeLayout params, which the rules below need.
    returnLayout.addView(builLabel);

    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) builLabel.getLayoutParams();
    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    builLabel.setLayoutParams(params);
  }

  public Object getAnswer() {
    return null;
  }

  public View getImageView(Context context) {
    // The cast requires the model to implement SayUIQuestionInterface, otherwise it throws; each
    // call replaces the stored image view.
    this.imageView = new SayUIImageViewLayout(context, (SayUIQuestionInterface) getModel(), this);
    return imageView;
  }

  public View getImageView(Context context, TextView questionView) {
    this.imageView = new SayUIImageViewLayout(context, (SayUIQuestionInterface) getModel(), this, questionView);
    return imageView;
  }

  public SayUINavigationContainer getNavigationContainer(Context context) {
    // actionButton is refreshed from the model on every call, while the container is built only
    // once.
    actionButton = getModel().getActionButton();

    if (navigationContainer == null) {
      navigationContainer = new SayUINavigationContainer(context, getModel(), this);
    }

    return navigationContainer;
  }

  public SayUITopTitlebar getTopTitleBar(Context context, String text, View.OnClickListener listener) {
    // Later calls return the first title bar and ignore the text and listener passed in.
    if (topTitleBar == null) {
      topTitleBar = new SayUITopTitlebar(context, getModel(), this, text, listener);
    }
    return topTitleBar;
  }

  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
  }

}
