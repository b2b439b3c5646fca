/*
 * Builds a vertical column of letter labels beside a menu list and turns touches on it into list
 * jumps. createAlphaIndexer runs during construction and maps each letter to the list position of
 * the first menu label that starts with it, filling gaps from neighbouring letters. Once the view
 * has a height, createTextViews lays out the labels, condensing them with bullets when they do not
 * fit. A touch stores the finger position in the static sideIndexX and sideIndexY, which every
 * instance shares, and each drag step moves that position. Both paths turn the fraction of the
 * height into an ALPHABET entry and call scrollToSelectedLetter.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvovik.ReactorSection;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.controller.MenuViewController;

import java.util.HashMap;

/**
 * Vertical letter index shown beside the menu list. Touching or dragging over it
 * moves the ListView of the MenuViewController to the first item of the chosen letter.
 */

public class AlphabeticalScrollView extends LinearLayout {
	public static final int BOTTOM_PADDING = 10;
	
	public static final String ALPHABET[] = { "A", "B", "C", "D", "E", "F",
		"G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
		"U", "V", "W", "X", "Y", "Z", "#" };
	private int indexListSize;
	private String[] indexList = null;

	/**
	 * Maps a letter to a ListView position. A letter can be absent, for example "#" when no label
	 * starts with a digit.
	 */
	HashMap<String,Integer> alphaIndexer;

	private int textSize;
	private ReactorSection reactorSection;
	private String styleClass;
	private TextProperties textProperties;
	private static float sideIndexX;
	private static float sideIndexY;
	/**
	 * Height the labels were last built for. The layout listener compares the current height with
	 * it, so the labels are rebuilt only when the height changes.
	 */
	public  int sideIndexHeight;
	GestureDetector simpleOnGestureListener;
	
	public MenuViewController menuViewController;
	
	public AlphabeticalScrollView(Context context, ReactorSection reactorSection, String styleClass, MenuViewController menuViewController) {
		super(context);
		
		this.reactorSection = reactorSection;
		this.styleClass = styleClass;
		this.menuViewController = menuViewController;
		
		init();
	}
	
	private void init() {
		setGravity(Gravity.CENTER_HORIZONTAL);
		setOrientation(LinearLayout.VERTICAL);
		// The second lookup receives the first result as its last argument, and its result
		// replaces the first.
		textProperties = reactorSection.getStyleFont("txt-font", styleClass);
		textProperties = reactorSection.getStyleFont("subtitle-text-font", styleClass, textProperties);

		float density = getResources().getDisplayMetrics().density;
		// Converts the point size to whole pixels, rounding to nearest. For example, 12 at density
		// 1.5 gives 18 plus 0.5, which truncates to 18.
		textSize = (int)(textProperties.getPointSize()*density+0.5f);

		createAlphaIndexer();
		
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// sideIndexHeight starts at 0, so a pass at height 0 does nothing and the first
				// non-zero height builds the labels.
				if (sideIndexHeight != getHeight()) {
					createTextViews();
				}
			}
		});

		setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				sideIndexX = event.getX();
				sideIndexY = event.getY();

				// The fraction of the height picks one of the 27 ALPHABET entries, whichever
				// labels createTextViews happens to show. For example, Y of 270 out of 540 gives
				// 13.5, which truncates to 13, "N".
				if(getHeight() >= sideIndexY && sideIndexY >= 0){
					// indexLetter = index of the selected array element

					int indexLetter = 
							(int) (((sideIndexY / getHeight()) * ALPHABET.length));

					//reset indexletter if letter is at the end of the list
					if(indexLetter == ALPHABET.length){
						// Only a Y exactly equal to the height produces 27, one past the last
						// index.
						indexLetter = ALPHABET.length -1 ;
					}

					String selectedLetterB = ALPHABET[indexLetter];


					scrollToSelectedLetter(selectedLetterB);

				}

				// Returning false passes the event on to onTouchEvent, which feeds the gesture
				// detector that tracks drags.
				return false;
			}
		});

		simpleOnGestureListener = new GestureDetector(getContext(), new MyGestureListener()); 

	}
	
	private void createAlphaIndexer() {
		
		alphaIndexer = new HashMap<String, Integer>();
		
		// The inline title and the search bar each add one to every stored position, which turns
		// item indexes into ListView positions.
		int offset = 0;
		if (menuViewController.hasInlineTitle()) {
			offset++;
		}
		if (menuViewController.hasSearchBar()) {
			offset++;
		}
		
		MenuViewController.MenuViewItem[] menuViewItems = menuViewController.getMenuViewItems();
		for (int i = 0, length = menuViewItems.length; i < length; i++) {
			String menuItemString = menuViewItems[i].getItemLabel();
			// Empty labels are skipped. The key is the label's first character upper-cased, every
			// digit shares "#", and only the first item for each key is kept. A first character
			// that is neither a digit nor in ALPHABET gets its own key, which no touch ever looks
			// up.
			if (menuItemString.length() > 0) {
				String letter = menuItemString.substring(0, 1).toUpperCase();
				if (Character.isDigit(letter.toCharArray()[0])) {
					if (!alphaIndexer.containsKey("#")) {
						alphaIndexer.put("#", i + offset);
					}
				} else if (!alphaIndexer.containsKey(letter)) {
					alphaIndexer.put(letter, i + offset); 
				}
			}
		}
		
		// Fills each letter A to Z that has no item; "#" is excluded. A letter takes the next
		// present letter after it, or else the nearest earlier one. For example, with A at 0 and C
		// at 5, B gets 5, and D to Z also get 5 through the backward search. With no labels at all
		// the map stays empty.
		for (int i = 0; i < (ALPHABET.length-1); i++) {
			Integer pos = alphaIndexer.get(ALPHABET[i]);
			if (pos == null) {
				for (int ii = i; ii < (ALPHABET.length-1); ii++) {
					pos = alphaIndexer.get(ALPHABET[ii]);
					if (pos != null) {
						alphaIndexer.put(ALPHABET[i], pos);
						break;
					}
				}
				if (pos == null) {
					// Scans down from "Z". Nothing at or after i is present, so the first hit is
					// the closest letter before i, including letters filled earlier in this loop.
					for (int ii = (ALPHABET.length - 2); ii >= 0; ii--) {
						pos = alphaIndexer.get(ALPHABET[ii]);
						if (pos != null) {
							alphaIndexer.put(ALPHABET[i], pos);
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// Returning true claims the gesture, so later move events reach this view and the
		// detector.
		simpleOnGestureListener.onTouchEvent(ev);
		return true;

	}

	public void createTextViews() {
		
		// Before layout the height is 0; the global layout listener calls this again once a height
		// exists.
		if (this.getHeight() == 0) {
			return;
		}

		sideIndexHeight = this.getHeight();
		
		this.removeAllViews();

		indexList = ALPHABET.clone();

		indexListSize = indexList.length;

		// Number of labels of textSize pixels that fit in the height. The integer division already
		// floors.
		int defaultIndexLetters = (int) Math.floor(this.getHeight() / textSize);

		int tmpIndexListSize = indexListSize;

		// Halves the count until it fits, for example 27 to 13 to 6 to 3 to 1. delta is then the
		// step through ALPHABET, so 13 gives delta 2.
		while(tmpIndexListSize > defaultIndexLetters && tmpIndexListSize > 1){
			tmpIndexListSize = tmpIndexListSize / 2; 
		}

		int delta;
		delta = indexListSize / tmpIndexListSize;
		int tmpIndexListSizeInner = 0;
		final String DELIMETER = "\u2022";

		// With delta 2 the loop visits i = 1, 3, 5 and so on, alternating letter and bullet: A • E
		// • I • M • Q • U •. It stops at i = 25 because 25 + 4 exceeds 27. With delta 1 all 27
		// entries appear and no pair is appended afterwards.
		for(int i =1 ; i <= indexListSize ; i=i+delta){
			tmpIndexListSizeInner++; 

			String tmpIndexItem = "";

			tmpIndexItem = indexList[i-1];

			TextView tmpTV = new TextView(getContext());

			if(delta > 1){
				// Stops two steps before the end to leave room for the Z and # that are appended
				// after the loop.
				if(i+(delta*2) > indexListSize){
					break;
				}
				if((tmpIndexListSizeInner % 2) == 0){
					tmpTV.setText(DELIMETER);
				}else{
					tmpTV.setText(tmpIndexItem);
				}

			}else{
				tmpTV.setText(tmpIndexItem);
			}

			tmpTV.setGravity(Gravity.CENTER);

			tmpTV.setTextSize(textProperties.getPointSize());
			tmpTV.setTextColor(Color.BLACK);

			// A weight of 1 gives every label an equal share of the height.
			tmpTV.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, 1));

			tmpTV.setPadding(8, 0, 8, 0);

			this.addView(tmpTV);
		}
		//add the last two items (to ensure that the last 2 items are Z and # --- reference to the alphabet index list above)
		if (delta > 1) {
			String tmpIndexItem = indexList[indexList.length-2];
			TextView tmpTV = new TextView(getContext());
			tmpTV.setText(tmpIndexItem);
			tmpTV.setGravity(Gravity.CENTER);
			tmpTV.setTextSize(textProperties.getPointSize());
			tmpTV.setTextColor(Color.BLACK);
			tmpTV.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, 1));
			tmpTV.setPadding(8, 0, 8, 0);
			this.addView(tmpTV);
			tmpIndexItem = indexList[indexList.length-1];
			tmpTV = new TextView(getContext());
			tmpTV.setText(tmpIndexItem);
			tmpTV.setGravity(Gravity.CENTER);
			tmpTV.setTextSize(textProperties.getPointSize());
			tmpTV.setTextColor(Color.BLACK);
			tmpTV.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, 1));
			tmpTV.setPadding(8, 0, 8, 0);
			this.addView(tmpTV);
		}
	}

	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){

			// distanceX and distanceY are the previous position minus the current one, so
			// subtracting them moves the stored point to where the finger is now.
			sideIndexX = sideIndexX - distanceX;
			sideIndexY = sideIndexY - distanceY;

			if(getHeight() >= sideIndexY && sideIndexY >= 0){
				int indexLetter = 
						(int) (((sideIndexY / getHeight()) * ALPHABET.length));

				if(indexLetter == ALPHABET.length){
					indexLetter = ALPHABET.length -1 ;
				}

				String selectedLetterB = ALPHABET[indexLetter];


				scrollToSelectedLetter(selectedLetterB);

			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		} 
	}

	/**
	 * Positions the menu list directly at the first item for the given letter.
	 * @param selectedLetter
	 */
	public void scrollToSelectedLetter(String selectedLetter) {
		Integer position = getAlphaIndexer().get(selectedLetter);
		if (position != null) {
			// Puts the item at the top edge of the list with no offset. A letter with no entry
			// leaves the list where it is.
			menuViewController.getMenuListView().setSelectionFromTop(position, 0); 
		}
	}

	public HashMap<String,Integer> getAlphaIndexer() {
		return alphaIndexer;
	}

	public void setAlphaIndexer(HashMap<String,Integer> alphaIndexer) {
		// Replaces the map that every later touch reads; the labels drawn by createTextViews do
		// not depend on it.
		this.alphaIndexer = alphaIndexer;
	}

}
