/*
 * Builds a vertical side index of letters beside a choice list and scrolls that list to the first
 * item for the letter under the user's finger. The constructor picks a Korean or Latin letter set
 * from the device language, and the letter-to-position map is built once from the controller's
 * item labels. A global layout listener redraws the letter rows each time the height changes. Taps
 * go through the touch listener, and drags go through the gesture detector. Both turn the finger's
 * Y position into a letter and pass it to scrollToSelectedLetter, which asks the controller to
 * move the list.
 */
package com.drabevan.say.ui.items;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIChoiceInputViewController;
import com.drabevan.say.ui.interfaces.SayUIChoiceInputInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SayUIAlphabeticalScrollView extends LinearLayout {
    public static final String[] ALPHABET = new String[]{
            "A", "B", "C", "D", "E", "F", "G",
            "H", "I", "J", "K", "L", "M", "N",
            "O", "P", "Q", "R", "S", "T",
            "U", "V", "W", "X", "Y", "Z",
            "#"
    };
    public static final String[] KOREAN_ALPHABET = new String[]{
            "ㄱ", "ㄴ", "ㄷ", "ㄹ", "ㅁ", "ㅂ", "ㅅ", "ㅇ", "ㅈ", "ㅊ", "ㅋ", "ㅌ", "ㅍ", "ㅎ",
            "A", "D", "G", "J", "M", "P", "S", "V", "Z", "#"
    };


    /**
     * Copy of the active letter set, taken in createTextViews so that the drawn rows and their
     * count come from one array.
     */
    private String[] indexList = null;
    private int indexListSize;
    /**
     * Static, so every instance shares the last touch point; the drag handler moves it by the
     * scroll distances.
     */
    private static float sideIndexX;
    private static float sideIndexY;

    private int textSize;

    /**
     * Kept in sp units because TextView.setTextSize(float) reads its value as sp; the constructor
     * divides the pixel dimension by scaledDensity.
     */
    private static float textViewTextSize;
    private static int textViewGravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
    private static int textViewTopPadding = 0;
    private static int textViewBottomPadding = 0;
    private static int textViewLeftPadding = 8;
    private static int textViewRightPadding = 8;
    /**
     * One shared params object with weight 1, so the rows split the spare height of the vertical
     * layout between them.
     */
    private static LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1);

    
    /**
     * Static and public, so the value set by any instance's layout listener applies to all of
     * them. Touch mapping subtracts it from the height.
     */
    public static int BOTTOM_PADDING = 10;
    public static int TOP_PADDING = 10;

    
    public SayUIChoiceInputViewController choiceInputViewController;

    GestureDetector simpleOnGestureListener;
    HashMap<String, Integer> alphaIndexer;
    Locale currentLocale;
    String[] currentAlphabet;
    SayUIAlphabetHelper alphabetHelper;
    /**
     * Height used for the last row build. The layout listener compares it with the current height
     * to decide whether to rebuild.
     */
    public int sideIndexHeight;

    public SayUIAlphabeticalScrollView(Context context, SayUIChoiceInputViewController inputViewController) {
        super(context);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float fontScale = metrics.scaledDensity;
        textViewTextSize = getResources().getDimensionPixelSize(R.dimen.text_size_extra_small) / fontScale;
        choiceInputViewController = inputViewController;
        currentLocale = context.getResources().getConfiguration().locale;
        // Only the language is compared, so any Korean region gets the Korean set and every other
        // language gets the Latin one.
        if (currentLocale.getLanguage().equals((new Locale("ko")).getLanguage())) {
            currentAlphabet = KOREAN_ALPHABET;
        } else {
            currentAlphabet = ALPHABET;
        }
        alphabetHelper = new SayUIAlphabetHelper();
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER_HORIZONTAL);
        setOrientation(LinearLayout.VERTICAL);
        // Pixel height of one row, used in createTextViews to work out how many letters fit.
        textSize = choiceInputViewController.getDpInPx(getContext(), 13);
        createAlphaIndexer();

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Rebuilds only when the height has changed. createTextViews records the new
                // height, which stops repeated layout passes from rebuilding again.
                if (sideIndexHeight != getHeight()) {
                    if (choiceInputViewController.isUsingSearchBar) {
                        BOTTOM_PADDING = choiceInputViewController.getDpInPx(getContext(), 35);
                    } else {
                        BOTTOM_PADDING = 0;
                    }
                    setPadding(0, 0, 0, BOTTOM_PADDING);
                    createTextViews();
                }
            }
        });
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                sideIndexX = event.getX();
                sideIndexY = event.getY();
                // Touches in the bottom padding or above the top are ignored. The mapping covers
                // the full letter set, not the rows actually drawn, so bullet rows still resolve
                // to real letters.
                if (getHeight() - BOTTOM_PADDING >= sideIndexY && sideIndexY >= 0) {
                    // Worked example: height 540, padding 0, 27 letters, y 270 gives 13.5, which
                    // truncates to 13, so the letter is "N".
                    int sideIndexValue = (int) ((sideIndexY / (getHeight() - BOTTOM_PADDING)) * currentAlphabet.length);
                    // When y equals the usable height exactly, the product equals the array
                    // length, so the last letter is used instead.
                    if (sideIndexValue == currentAlphabet.length) {
                        sideIndexValue = currentAlphabet.length - 1;
                    }
                    String itemIndex = currentAlphabet[sideIndexValue];
                    scrollToSelectedLetter(itemIndex);
                }
                // Returning false lets the event reach onTouchEvent, which feeds the gesture
                // detector that handles drags.
                return false;
            }
        });

        simpleOnGestureListener = new GestureDetector(getContext(), new MyGestureListener());
    }

    /**
     * Maps a letter to the list position of the first item whose label yields that letter. Later
     * items with the same letter never overwrite it. Empty labels are skipped.
     */
    private void createAlphaIndexer() {
        alphaIndexer = new HashMap<>();
        SayUIChoiceInputInterface choiceInputModel = choiceInputViewController.choiceInputModel;
        List<JSONObject> chooseItems = choiceInputModel.getItemList(false);

        for (int i = 0; i < chooseItems.size(); i++) {
            JSONObject item = chooseItems.get(i);
            String itemLabel = item.optString("itemLabel");
            if (itemLabel.length() > 0) {
                String ch = itemLabel.substring(0, 1);
                ch = ch.toUpperCase();
                if (currentLocale.getLanguage().equals((new Locale("zh")).getLanguage())) {
                    // Chinese labels are indexed by the first letter of their pinyin
                    String alphabetString = alphabetHelper.chineseToPinyin(ch);
                    if (alphabetString == null || alphabetString.equals("")) {
                        continue;
                    }
                    ch = alphabetString.substring(0, 1).toUpperCase(currentLocale);
                } else if (currentLocale.getLanguage().equals((new Locale("ko")).getLanguage())) {
                    // Korean labels are indexed by their initial jamo
                    String alphabetString = alphabetHelper.hangulToJamo(ch);
                    ch = alphabetString.substring(0, 1).toUpperCase(currentLocale);
                }
                
                // Labels that start with a digit are all grouped under "#". Other first characters
                // are stored as they are, even if they are not in the current letter set, in which
                // case no touch position reaches them.
                if (Character.isDigit(ch.toCharArray()[0])) {
                    if (!alphaIndexer.containsKey("#")) {
                        alphaIndexer.put("#", i);
                    }
                } else {
                    if (!alphaIndexer.containsKey(ch))
                        alphaIndexer.put(ch, i);
                }
            }
        }

        // Every letter except the final "#" gets a position. It takes the next letter from that
        // point on that has items, otherwise the last letter from the end that has items. If the
        // map is empty, no letter gets a position, and scrollToSelectedLetter then does nothing.
        for (int i = 0; i < currentAlphabet.length - 1; i++) {
            Integer index = alphaIndexer.get(currentAlphabet[i]);
            // A letter without items points to the next letter that has one
            if (index == null) {
                for (int j = i; j < currentAlphabet.length - 1; j++) {
                    index = alphaIndexer.get(currentAlphabet[j]);
                    if (index == null)
                        continue;
                    else {
                        alphaIndexer.put(currentAlphabet[i], index);
                        break;
                    }
                }
            }
            if (index == null) {
                // No later letter has items, so fall back to the last letter that does
                for (int k = currentAlphabet.length - 2; k >= 0; k--) {
                    index = alphaIndexer.get(currentAlphabet[k]);
                    if (index != null) {
                        alphaIndexer.put(currentAlphabet[i], index);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        simpleOnGestureListener.onTouchEvent(event);
        // Returning true claims the gesture, so the later move events still arrive here and reach
        // onScroll.
        return true;
    }

    public void createTextViews() {
        int rangeHeight = getHeight();
        // A zero height skips the build without recording it, so a later layout pass tries again.
        if (rangeHeight == 0)
            return;
        else
            sideIndexHeight = rangeHeight;
        removeAllViews();
        indexList = currentAlphabet.clone();
        indexListSize = indexList.length;
        int currentRowCountNumber = 0;
        // Integer division already floors the value. The minimum of 1 keeps the halving loop from
        // reaching zero, so the intervals division below never divides by zero.
        int maxItemsOnScreen = Math.max(1, (int) Math.floor((rangeHeight - BOTTOM_PADDING) / textSize));
        // Halve the shown letters until they fit; skipped rows are shown as bullets
        int numberOfLetters = indexListSize;
        while (numberOfLetters > maxItemsOnScreen) {
            numberOfLetters = numberOfLetters / 2;
        }
        // Worked example: 27 letters, height 300, row height 39 px and no padding gives a maximum
        // of 7 rows. Halving goes 27, 13, 6, so the interval is 27 / 6 = 4.
        int intervals = indexListSize / numberOfLetters;
        
        // With an interval of 4, counter takes the values 1, 5, 9, 13, 17 and 21. The rows become
        // A, bullet, I, bullet and Q. At 21, 21 + 8 exceeds 27, so the loop stops before the last
        // entries.
        for (int counter = 1; counter <= indexListSize; counter = counter + intervals) {
            currentRowCountNumber += 1;
            String tmpIndexChar = indexList[counter - 1];
            TextView tmpTV = new TextView(getContext());
            
            if (intervals > 1) {
                // Stops the stepped rows once two more intervals would pass the end, leaving room
                // for the two rows appended below. Every even-numbered row shows a bullet in place
                // of its letter.
                if (!(counter + intervals * 2 > indexListSize)) {
                    if (currentRowCountNumber % 2 == 0) {
                        tmpIndexChar = "•";
                    }
                } else {
                    break;
                }
            }
            
            tmpTV.setText(tmpIndexChar);
            tmpTV.setGravity(textViewGravity);
            tmpTV.setTextSize(textViewTextSize);
            tmpTV.setTextColor(choiceInputViewController.choiceInputModel.getColorForIdentifier("C9"));
            tmpTV.setLayoutParams(textViewLayoutParams);
            tmpTV.setPadding(textViewLeftPadding, textViewTopPadding, textViewRightPadding, textViewBottomPadding);
            this.addView(tmpTV);

        }
        
        // When letters were skipped, always show the last two entries
        if (intervals > 1) {
            // Appends the second-to-last and last entries, which are "Z" and "#" in the Latin set.
            // This makes the worked example A • I • Q Z #.
            String tempIndexChar = indexList[indexList.length - 2];
            TextView tmpTV = new TextView(getContext());
            tmpTV.setText(tempIndexChar);
            tmpTV.setGravity(textViewGravity);
            tmpTV.setTextSize(textViewTextSize);
            tmpTV.setTextColor(choiceInputViewController.choiceInputModel.getColorForIdentifier("C9"));
            tmpTV.setLayoutParams(textViewLayoutParams);
            tmpTV.setPadding(textViewLeftPadding, textViewTopPadding, textViewRightPadding, textViewBottomPadding);
            this.addView(tmpTV);

            tempIndexChar = indexList[indexList.length - 1];
            tmpTV = new TextView(getContext());
            tmpTV.setText(tempIndexChar);
            tmpTV.setGravity(textViewGravity);
            tmpTV.setTextSize(textViewTextSize);
            tmpTV.setTextColor(choiceInputViewController.choiceInputModel.getColorForIdentifier("C9"));
            tmpTV.setLayoutParams(textViewLayoutParams);
            tmpTV.setPadding(textViewLeftPadding, textViewTopPadding, textViewRightPadding, textViewBottomPadding);
            this.addView(tmpTV);

        }
    }

    public void scrollToSelectedLetter(String selectedTitle) {
        Integer posObject = getAlphaIndexer().get(selectedTitle);
        // A letter missing from the map leaves the list where it is. Otherwise the list's top edge
        // moves to the item at that position.
        if (posObject != null) {
            int pos = posObject.intValue();
            choiceInputViewController.setSelectionFromTop(pos, 0);

        }
    }

    /**
     * Measures one row of at least one em with an unspecified measure spec (0), so the caller can
     * size the index column. The text size comes from the static field the constructor sets, so
     * the result follows whichever instance was built last.
     */
    public static int getAlphabeticalScrollMeasuredWidth(Context context) {
        TextView tmpTV = new TextView(context);
        tmpTV.setGravity(textViewGravity);
        tmpTV.setTextSize(textViewTextSize);
        tmpTV.setMinEms(1);
        tmpTV.setLayoutParams(textViewLayoutParams);
        tmpTV.setPadding(textViewLeftPadding, textViewTopPadding, textViewRightPadding, textViewBottomPadding);
        tmpTV.measure(0, 0);
        return tmpTV.getMeasuredWidth();
    }

    public HashMap<String, Integer> getAlphaIndexer() {
        return alphaIndexer;
    }

    public void setAlphaIndexer(HashMap<String, Integer> alphaIndexer) {
        this.alphaIndexer = alphaIndexer;
    }

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceY is the previous Y minus the current Y, so subtracting it moves the stored
            // point along with the finger. The point then goes through the same mapping as a tap.
            sideIndexX = sideIndexX - distanceX;
            sideIndexY = sideIndexY - distanceY;
            if (getHeight() - BOTTOM_PADDING >= sideIndexY && sideIndexY >= 0) {
                int sideIndexValue = (int) ((sideIndexY / (getHeight() - BOTTOM_PADDING)) * currentAlphabet.length);
                if (sideIndexValue == currentAlphabet.length) {
                    sideIndexValue = currentAlphabet.length - 1;
                }
                String itemIndex = currentAlphabet[sideIndexValue];
                scrollToSelectedLetter(itemIndex);
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }
}
