/*
 * Shows a Menu content object either as a tab host, when its "menu-type" property is "dock", or as
 * a scrolling list. In tab mode each tab's tag is an item id whose target gets its own
 * sub-controller, created on first request and cached. In list mode createItems builds
 * menuViewItems from the menu's targeted items, dropping those hidden by the search string, a hook
 * or a style, and the adapters index into that array. Up to two header rows (inline title, search
 * initiator) sit before the items while the search bar is closed, so click, context-menu and
 * visible-view code subtract the same offsets; with "pagebreaks" a page adapter shows one slice
 * instead. Page buttons and the scroll-down image follow the list's scroll metrics, read by
 * reflection.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorvovik.Console;
import com.dorvovik.MidpResource;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.StylingManager;
import com.dorvovik.content.CommandObject;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Menu;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.StyleClass;
import com.dorvovik.content.TargetedMenuItem;
import com.dorvovik.plugin.SectionListener;
import com.dorvovik.ui.Insets;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.AlphabeticalScrollView;
import com.dorvovik.ui.view.InlineTitleView;
import com.dorvovik.ui.view.MenuButton;
import com.dorvovik.ui.view.MenuItemView;
import com.dorvovik.ui.view.MenuListView;
import com.dorvovik.ui.view.Re4ctorTabHost;
import com.dorvovik.ui.view.ReactorColorDrawable;
import com.dorvovik.ui.view.ReactorTextView;
import com.dorvovik.ui.view.SearchBarView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

/**
 * Class used to display a Menu that can scroll and have many items...
 */
public class MenuViewController extends Re4ctorViewController 
implements AdapterView.OnItemClickListener, TabHost.TabContentFactory, TabHost.OnTabChangeListener, OnScrollListener, OnClickListener {
	/**
	 * Set from the "menu-alt-num-lines" style in revalidate, defaulting to 1; nothing in this
	 * class reads it afterwards.
	 */
	public int altNumLines = 0;
	/**
	 * Keyed by an item's target string. createTabContent fills it on first request so each target
	 * gets one controller, and revalidate and resourceLoaded pass their calls on to every entry.
	 */
	public HashMap<String, Re4ctorViewController> subControllers = new HashMap<String, Re4ctorViewController>();
	/**
	 * Controller of the selected tab, chosen in onTabChanged; appear, disappear and back events
	 * are passed to it.
	 */
	public Re4ctorViewController currentController = null;
	/**
	 * Boolean property on the content object read by hasSearchBar; it adds the search initiator
	 * row and the search bar view.
	 */
	public static final String PROPERTY_SEARCH_BAR = "search-bar";
	/**
	 * Boolean property read by searchBarHideItems.
	 */
	public static final String PROPERTY_SEARCH_BAR_HIDE_ITEMS = "search-bar-hide-items";
	/**
	 * Built in createContentView when the search bar property is set. It starts hidden, and its
	 * search string is what searchBarFilteredItem compares labels against.
	 */
	protected SearchBarView searchBarView;
	/**
	 * Built when "choice-sort" is "asc" or "desc"; hidden while the search bar is open and shown
	 * again on cancel.
	 */
	protected AlphabeticalScrollView alphabeticalScrollView;
	/**
	 * Replaced in revalidate by the "txt-font" font with the "txt-clr" color; addTabs uses its
	 * color as the fallback for tab label text.
	 */
	protected TextProperties labelTextProperties = 
		new TextProperties();

	/**
	 * Replaced in revalidate from "txt2-font" and "txt2-clr".
	 */
	protected TextProperties detailsLabelTextProperties = 
		new TextProperties();

	/**
	 * Read from "menu-row-height" in revalidate; -1 when the style gives no value.
	 */
	protected int rowHeight = -1;
	/**
	 * Null in dock mode and before createContentView runs, which is why most list code checks it
	 * first.
	 */
	protected ListView menuListView = null;
	/**
	 * The list's own selector, kept so MenuViewItem.revalidate can put it back when no pressed
	 * color is styled.
	 */
	protected Drawable defaultMenuListSelector = null;
	/**
	 * Filtered items in display order. Every adapter position, click index and context-menu index
	 * is turned into an index of this array, which createItems replaces as a whole.
	 */
	protected MenuViewItem[] menuViewItems = new MenuViewItem[0];
	public static final int DEFAULT_ITEM_TEXT_SIZE = 24;
	public static final int DEFAULT_SEPARATOR_COLOR = Color.LTGRAY;
	/**
	 * Filled by updateScrollInfo from the list's compute methods and compared with each other to
	 * tell whether the list sits at its top or bottom edge.
	 */
	protected int verticalScrollOffset, verticalScrollRange, verticalScrollExtent;
	/**
	 * 10 scaled pixels on each side, used when the item style has no "menu-cell-padding".
	 */
	public static final Insets DEFAULT_ITEM_PADDING = new Insets(
			StyleClass.getScaledPixelValue(10), 
			StyleClass.getScaledPixelValue(10),
			StyleClass.getScaledPixelValue(10), 
			StyleClass.getScaledPixelValue(10));
	/**
	 * Bottom padding put under the label when a row shows both a label and body text.
	 */
	public static final int DEFAULT_TABLE_CELL_LABEL_TEXT_PADDING = 
		StyleClass.getScaledPixelValue(2);
	public static final Insets DEFAULT_MENU_CELL_MARGIN = new Insets(0, 0, 0, 0);
	/**
	 * Parallel to menuViewItems and rebuilt by each addTabs call.
	 */
	protected TabHost.TabSpec[] tabSpecs = new TabHost.TabSpec[0];
	/**
	 * One entry per tab; null for a tab whose item has no resolvable image.
	 */
	protected ImageView[] tabImageViews = new ImageView[0];
	/**
	 * Page shown when "pagebreaks" is set; setPage changes it and each new page adapter starts
	 * from it.
	 */
	int currentPage = 0;
	/**
	 * Created only by createPageScrollButtons; while either button is null,
	 * updatePageUpDownButtons does nothing.
	 */
	ImageButton pageUpButton = null;
	ImageButton pageDownButton = null;
	/**
	 * Optional caption under the page-down button, shown and hidden with it.
	 */
	TextView scrollDownText = null;
	/**
	 * Created only by createScrollDownImage; onScroll checks it before updating.
	 */
	ImageView scrollDownImage = null;
	/**
	 * Latches so the jump to the last row happens once per arrival at the bottom; cleared when the
	 * list leaves that edge.
	 */
	public boolean positionSetToBottom=false;
	/**
	 * Same latch for the top edge, cleared once the scroll offset leaves zero.
	 */
	public boolean positionSetToTop=false;

	/**
	 * Builds the items right after base setup so menuViewItems is filled before any view or
	 * adapter reads it.
	 */
	@Override
	public void initController() {
		super.initController();
		menuViewItems = createItems();

	}

	/**
	 * An AnimationDrawable does not run on its own, so the scroll-down animation is started each
	 * time the view appears.
	 */
	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		if (scrollDownImage != null && scrollDownImage.getDrawable() instanceof AnimationDrawable) {
			((AnimationDrawable)scrollDownImage.getDrawable()).start();
		}
	}

	/**
	 * Only the presence of the property is tested here; its entries are read by getPageCount and
	 * getPageStartIndex.
	 */
	public boolean hasPagebreaks() {
		return getObject().hasProperty("pagebreaks");
	}

	/**
	 * With n break ids there are n+1 pages, e.g. breaks ["c","e"] give 3 pages; without the array
	 * there is one.
	 */
	public int getPageCount() {
		String[] pageBreaks = getObject().getPropertyArray("pagebreaks");
		if (pageBreaks == null) {
			return 1;
		} else {
			return pageBreaks.length+1;
		}
	}

	/**
	 * Each break entry is the object id of the item that opens the next page. For items a,b,c,d,e
	 * with breaks [c,e]: page 0 starts at 0, page 1 at 2, page 2 at 4, and page 3, past the
	 * breaks, returns 5, the length, which setPage uses as the end marker.
	 */
	public int getPageStartIndex(int pageIndex) {
		// page 0 always starts at the first index (0)
		if (pageIndex == 0) {
			return 0;
		}
		String[] pageBreaks = getObject().getPropertyArray("pagebreaks");
		// if no pagebreaks just return 0 since theres just 1 page
		if (pageBreaks == null) {
			return 0;
		} else {
			// return the total number of items if we past the end of the pagebreaks
			if (pageIndex > pageBreaks.length) {
				return menuViewItems.length;
			} else {
				int i = pageIndex - 1;
				String pageStartItemId = pageBreaks[i];
				for (int j = 0; j < menuViewItems.length; j++) {
					if (menuViewItems[j].menuItem.getObjectId().equals(pageStartItemId)) {
						return j;
					}
				}
				// couldn't find the item at this breakpoint, just find the previous
				// one that can be found
				return getPageStartIndex(i);
			}
		}
	}

	/**
	 * currentPage is stored even when no list exists yet, so a page adapter created later starts
	 * on it. Only a page adapter is updated, and it is refreshed only when the page actually
	 * changes.
	 */
	public void setPage(int pageIndex) {
		int oldPageIndex = currentPage;
		currentPage = pageIndex;
		if (menuListView != null) {
			if (menuListView.getAdapter() instanceof MenuListPageAdapter) {
				MenuListPageAdapter pageAdapter = (MenuListPageAdapter)menuListView.getAdapter();
				pageAdapter.setPage(pageIndex);
				if (oldPageIndex != pageIndex) {	
					pageAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * In page mode this steps back one page. In list mode it moves the top row back by the visible
	 * span: rows 10 to 15 on screen give numVisible 5 and a new top of 5, so row 10 stays on
	 * screen; the result is clamped at 0.
	 */
	public void scrollPageUp() {
		if (hasPagebreaks()) {
			if (currentPage > 0) {
				setPage(currentPage-1);
			}
			updatePageUpDownButtons();
		} else {
			int start = menuListView.getFirstVisiblePosition();
			int end = (menuListView.getLastVisiblePosition());
			int numVisible = end-start;
			int newIndex = start - numVisible;
			if (newIndex < 0) {
				newIndex = 0;
			}
			Console.println("Page up to " +newIndex);
			menuListView.setSelectionFromTop(newIndex, 0);        
			updatePageUpDownButtons();
		}
	}

	/**
	 * In page mode this moves forward one page until the last page. In list mode the last visible
	 * row becomes the new top row, so a row cut off at the bottom is shown in full.
	 */
	public void scrollPageDown() {
		if (hasPagebreaks()) {
			int maxIndex = currentPage + 1;
			if (maxIndex < getPageCount()) {
				setPage(maxIndex);
			}
			updatePageUpDownButtons();
		} else {
			int start = menuListView.getFirstVisiblePosition();
			int end = menuListView.getLastVisiblePosition();
			if (end >=  menuListView.getCount()) {
				end = menuListView.getCount() -1;
			}
			int newIndex = end;
			Console.println("Page down to " +newIndex);

			menuListView.setSelectionFromTop(newIndex, 0);


			updatePageUpDownButtons();
		}

			
	}
	
	/**
	 * Used by the search cancel button so a filtered list restarts at its first row.
	 */
	public void scrollToTop() {
		menuListView.setSelectionFromTop(0, 0);        
	}

	/*
	 * Method to get verticalScrollOffset, verticalScrollExtent, verticalScrollRange
	 * of ListView
	 * Without reflection these are not accessible
	 */
	private Method computeVerticalScrollOffset = null;
	private Method computeVerticalScrollRange = null;
	private Method computeVerticalScrollExtent = null;
	/**
	 * The three Method objects are looked up once and kept in fields. setAccessible is needed
	 * because these compute methods are protected on View. Any reflection failure only prints a
	 * stack trace and leaves the previous values in place, as does a null list.
	 */
	public void updateScrollInfo(){
		try {
			if (computeVerticalScrollOffset == null || 
					computeVerticalScrollRange == null || 
					computeVerticalScrollExtent == null){
				computeVerticalScrollOffset = AbsListView.class.
				getDeclaredMethod("computeVerticalScrollOffset", (Class<?>[]) null);
				computeVerticalScrollRange = AbsListView.class.
				getDeclaredMethod("computeVerticalScrollRange", (Class<?>[]) null);
				computeVerticalScrollExtent = AbsListView.class.
				getDeclaredMethod("computeVerticalScrollExtent", (Class<?>[]) null);

				computeVerticalScrollOffset.setAccessible(true);
				computeVerticalScrollRange.setAccessible(true);
				computeVerticalScrollExtent.setAccessible(true);
			}

			if (menuListView != null){
				verticalScrollOffset = (Integer) computeVerticalScrollOffset.invoke(menuListView, 
						(Object[]) null);
				verticalScrollRange = (Integer) computeVerticalScrollRange.invoke(menuListView,
						(Object[]) null);
				verticalScrollExtent = (Integer) computeVerticalScrollExtent.invoke(menuListView,
						(Object[]) null);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Page mode decides button visibility from the page index. List mode uses the scroll metrics:
	 * offset 0 means top; offset plus extent equal to range, or an extent larger than the range
	 * (content shorter than the view), means bottom. E.g. offset 300, extent 500, range 800 is the
	 * bottom.
	 */
	public void updatePageUpDownButtons() {
		if (pageDownButton != null && pageUpButton != null) {
			if (hasPagebreaks()) {
				Console.println("update arrows " + currentPage + " " + getPageCount());

				if (currentPage == 0) {
					pageUpButton.setVisibility(View.INVISIBLE);
				} else {
					pageUpButton.setVisibility(View.VISIBLE);
				}
				if (currentPage == getPageCount()-1) {
					pageDownButton.setVisibility(View.INVISIBLE);
					if (scrollDownText != null) {
						scrollDownText.setVisibility(View.INVISIBLE);
					}
				} else {
					pageDownButton.setVisibility(View.VISIBLE);
					if (scrollDownText != null) {
						scrollDownText.setVisibility(View.VISIBLE);
					}
				}
			} else {
				updateScrollInfo();
				int first = menuListView.getFirstVisiblePosition();
				int count = menuListView.getCount();
				if (verticalScrollOffset == 0) {
					pageUpButton.setVisibility(View.INVISIBLE);
					// On first arrival at the top the list is snapped to its first visible row;
					// the latch stops this from repeating on every scroll callback.
					if(!positionSetToTop){
						menuListView.setSelection(first);
					}
					positionSetToTop=true;
				} else {
					pageUpButton.setVisibility(View.VISIBLE);
					positionSetToTop=false;
				}
				if ((verticalScrollOffset + verticalScrollExtent) == verticalScrollRange || verticalScrollExtent > verticalScrollRange) {
					pageDownButton.setVisibility(View.INVISIBLE);
					if (scrollDownText != null) {
						scrollDownText.setVisibility(View.INVISIBLE);
					}
					// On first arrival at the bottom the selection is set to the row count so the
					// list is pinned to its end.
					if(!positionSetToBottom){
						menuListView.setSelection(count);
					}
					positionSetToBottom=true;
				} else {
					pageDownButton.setVisibility(View.VISIBLE);
					if (scrollDownText != null) {
						scrollDownText.setVisibility(View.VISIBLE);
					}
					positionSetToBottom=false;
				}
			}
		}
	}

	/**
	 * Uses the same bottom test as updatePageUpDownButtons and shares the positionSetToBottom
	 * latch with it, so the first of the two to see the bottom does the jump.
	 */
	public void updateScrollDownImage() {
		int first = menuListView.getLastVisiblePosition();
		int count = menuListView.getCount();
		updateScrollInfo();
		if ((verticalScrollOffset + verticalScrollExtent) == verticalScrollRange || verticalScrollExtent > verticalScrollRange) {
			if (scrollDownImage != null) {
				scrollDownImage.setVisibility(View.INVISIBLE);
			}
			if (scrollDownText != null) {
				scrollDownText.setVisibility(View.INVISIBLE);
			}
			if(!positionSetToBottom){
				menuListView.setSelection(count);
			}
			positionSetToBottom=true;
		} else {
			if (scrollDownImage != null) {
				scrollDownImage.setVisibility(View.VISIBLE);
			}
			if (scrollDownText != null) {
				scrollDownText.setVisibility(View.VISIBLE);
			}
			positionSetToBottom=false;
		}

	}

	/**
	 * This method creates the items for the menu. It throws
	 * a hook called "recreateItemsForMenu" so the created
	 * items can be processed further.
	 * @return the items to display
	 */
	public MenuViewItem[] createItems() {
		Menu menu = getMenu();
		if (menu.menuItems.length == 0 && 
				menu != null && 
				menu.getEmptyText().length() > 0) {
			// The synthetic item's id is the menu's id plus "__emptytext_item". It carries the
			// compiled empty text as body text and the controller's style, and its target is an
			// empty string.
			MenuItem mi = new MenuItem(menu.objectId + "__emptytext_item");
			mi.itemText = getCompiledText(menu.getEmptyText()).toString();
			mi.itemStyle =  getStyleClass();
			return new MenuViewItem[] { new MenuViewItem(new TargetedMenuItem(mi.objectId, ""), mi) };
		} else {
			Vector<MenuViewItem> menuItems = new Vector<MenuViewItem>();
			for (int i = 0; i < menu.menuItems.length; i++) {
				TargetedMenuItem mi = menu.menuItems[i];
				// Ids that do not resolve to an object are dropped, along with items the search bar, hook or
				// style hides. The "recreateItemsForMenu" hook receives the list as a mutable
				// Vector, so it can add, remove or reorder entries before they become the array.
				MenuItem menuItemObject = (MenuItem)reactorSection.getObject(mi.itemId);
				if (menuItemObject != null && !searchBarFilteredItem(menuItemObject) && shouldDisplayItem(menuItemObject, mi.itemTarget)) {
					menuItems.add(new MenuViewItem(mi, menuItemObject));
				}
			}
			// The hook gets the controller, the mutable item list and the section; changes it
			// makes to the Vector end up in the returned array.
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("view_controller", this);
			params.put("menu_view_items", menuItems);     
			params.put("section", reactorSection);                    
			reactorSection.getReactorController().getHookManager().throwHook("recreateItemsForMenu", params);          
			return menuItems.toArray(new MenuViewItem[menuItems.size()]);
		}
	}
	
	/**
	 * Items are rebuilt before the base refresh so it works on the new list.
	 */
	public void refreshViewWithTimer() {
		Console.println("refreshing menu");
		reloadItems();
		super.refreshViewWithTimer();
	}
	
	/**
	 * The order matters: rebuild the array, then revalidate, which also revalidates each new
	 * MenuViewItem so styles are cached before rows are drawn; reset the page slice since indexes
	 * may have moved; then notify. The MenuListAdapter cast also covers the page adapter, which
	 * extends it.
	 */
	public void recreateItems() {
		menuViewItems = createItems();
		revalidate();
		if (menuListView != null) {
	        if (menuListView.getAdapter() instanceof MenuListPageAdapter) {
	        	((MenuListPageAdapter)menuListView.getAdapter()).setPage(currentPage);
	        }
			((MenuListAdapter)menuListView.getAdapter()).notifyDataSetChanged();
		}
	}

	/** 
	 * Method used to determine if the item should be displayed
	 * in the menu.
	 * @param item
	 * @param target
	 * @return
	 */
	private boolean shouldDisplayItem(MenuItem item, String target) {
		// A "shouldDisplayMenuItem" hook can put a Boolean under "should_display", and that answer
		// wins. Otherwise the "menu-item-visible" style is read with the item's style first and
		// the controller's after it, and only the exact value "false" hides the item; "False" or a
		// missing value shows it.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("view_controller", this);
		params.put("menu_item", item);
		params.put("item_target", target);
		params.put("section", reactorSection);
		reactorSection.getReactorController().getHookManager().throwHook("shouldDisplayMenuItem", params);

		Object result = params.get("should_display");
		if (result != null && result instanceof Boolean) {
			return ((Boolean)result).booleanValue();
		}

		String styleClass = item.itemStyle + " " + getStyleClass();
		String value = reactorSection.getStyleValue("menu-item-visible", styleClass);
		if (value == null || !value.equals("false")) {
			return true;
		}
		return false;
	}

	/**
	 * Adds one tab to the tab host for each menu item.
	 * @param tabHost
	 */
	public void addTabs(TabHost tabHost) {

		// Both arrays are reallocated on each call; resourceLoaded clears the tabs and calls this
		// again once an icon arrives.
		tabSpecs = new TabHost.TabSpec[menuViewItems.length];
		tabImageViews = new ImageView[menuViewItems.length];
		for (int i = 0; i < menuViewItems.length; i++) {
			MenuItem mi = menuViewItems[i].menuItem;
			// The tab tag is the item's object id, which createTabContent and onTabChanged use to
			// look up the target.
			TabHost.TabSpec tabSpec = tabHost.newTabSpec(mi.objectId);
			ImageView imageView = new ImageView(getContext());

			Drawable drawable = null;
			if (mi.itemImage.length() > 0) {
				drawable = getSection().getDrawable(mi.itemImage);
				imageView.setImageDrawable(drawable);
			} 
			// Without a drawable the tab shows only its label; with one it shows the image above a
			// centered label, or only the image when the label is empty.
			if (drawable == null) {
				tabSpec.setIndicator(mi.itemLabel);
				tabImageViews[i] = null;
			} else {
				if (mi.itemLabel.length() > 0) {
					LinearLayout linearLayout = new LinearLayout(getContext());
					linearLayout.setOrientation(LinearLayout.VERTICAL);
					linearLayout.addView(imageView);
					TextView labelTextView = new TextView(getContext());
					labelTextView.setText(mi.itemLabel);
					labelTextView.setGravity(Gravity.CENTER);
					labelTextView.setTextColor(getSection().getStyleColor("tab-txt-clr", getStyleClass(),labelTextProperties.getTextColor() ));
					linearLayout.addView(labelTextView);
					tabSpec.setIndicator(linearLayout);
				} else {
					tabSpec.setIndicator(imageView);
				}
				tabImageViews[i] = imageView;
			}

			// --- the content (the same view)
			tabSpec.setContent(this);
			tabSpecs[i] = tabSpec;
			Log.i("Dock menu", "tab spec: " + tabSpec + " " + mi.itemLabel + " " + mi.objectId);
			tabHost.addTab(tabSpec);
		}
	}

	public View createContentView() {
		// "dock" builds a tab host; any other value builds the list, optionally wrapped with a
		// search bar and an alphabetical strip.
		if (contentObject.getPropertyString("menu-type", "").equals("dock")) {
			Re4ctorTabHost tabHost = new Re4ctorTabHost(
					getContext());
			tabHost.setTabLayout(contentObject.getPropertyString("menu-valign", "top"));
			tabHost.setOnTabChangedListener(this);
			addTabs(tabHost);

			// Setting the list to null makes the list-only code in revalidate, scrolling and item
			// lookup skip its work in tab mode.
			menuListView = null;
			previousTab = tabHost.getCurrentTabView();

			// The tab strip and the first selected tab get their colors here, because onTabChanged
			// only recolors tabs on later changes.
			tabHost.getTabWidget().setBackgroundColor(getSection().getStyleColor("tab-bkg-color", getStyleClass(), Color.argb(80, 200,200,200)));
			if (previousTab != null)
				previousTab.setBackgroundColor(getSection().getStyleColor("tab-select-clr", getStyleClass(),Color.argb(80, 200,200,200)));
			return tabHost;
		} else {
			boolean enablefadingedge = getSection().getStyleFlag("enable-list-view-fading-edge", getStyleClass(), true);
			menuListView = createListView(enablefadingedge);
			if (hasSearchBar()) {
				createSearchBarView();
			}
			if (hasAlphabeticalScroll()) {
				createAlphabeticalScrollView();
			}
			// The wrapper is a RelativeLayout so the list can sit below the search bar and left of
			// the alphabetical strip, each rule added only when that view exists.
			if (searchBarView != null || alphabeticalScrollView != null) {
				RelativeLayout searchContentView = new RelativeLayout(getContext());
				searchContentView.setId(getNextUniqueViewId());
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT);
				searchContentView.setGravity(Gravity.CENTER);
				searchContentView.setLayoutParams(params);

				RelativeLayout.LayoutParams listViewlayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
						RelativeLayout.LayoutParams.FILL_PARENT);
				if (searchBarView != null) {
					listViewlayoutParams.addRule(RelativeLayout.BELOW, searchBarView.getId());
				}
				if (alphabeticalScrollView != null) {
					listViewlayoutParams.addRule(RelativeLayout.LEFT_OF, alphabeticalScrollView.getId());
				}
				listViewlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

				menuListView.setLayoutParams(listViewlayoutParams);
				searchContentView.addView(menuListView);

				if (searchBarView != null) {
					RelativeLayout.LayoutParams searchBarViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					searchBarView.setLayoutParams(searchBarViewParams);
					// The bar is added hidden; the initiator row at the top of the list opens it.
					searchBarView.setVisibility(View.GONE);
					searchContentView.addView(searchBarView);
				}
				if (alphabeticalScrollView != null) {
					RelativeLayout.LayoutParams alphaViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.FILL_PARENT);
					alphaViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					alphabeticalScrollView.setLayoutParams(alphaViewParams);    

					searchContentView.addView(alphabeticalScrollView);
				}
				// add in the views
				return searchContentView;
			}

			return menuListView;
		}
	}

	@Override
	public InlineTitleView createInlineTitleView() {
		return super.createInlineTitleView();
	}

	@Override
	public void revalidateInlineTitleView(
			InlineTitleView view) {
		super.revalidateInlineTitleView(view);
		// The "qimg" property names a drawable that replaces the title image only when it
		// resolves; resourceLoaded calls this again once that resource is loaded.
		String qImage = contentObject.getPropertyString("qimg", null);
		if (qImage != null) {
			Drawable drawable = getSection().getDrawable(qImage);
			if (drawable != null) {
				view.setImageDrawable(drawable);
			}
		}


	}



	/**
	 * Plain ListView version: it picks the page adapter when "pagebreaks" is set and registers the
	 * list for context menus with the root activity so long presses reach onCreateContextMenu.
	 */
	public ListView createListView(View stub) {
		ListView listView = new ListView(getContext());
		listView.setOnScrollListener(this);
		if (hasPagebreaks()) {
			MenuListPageAdapter d = new MenuListPageAdapter();
			d.setPage(currentPage);
			listView.setAdapter(d);
		} else {
			listView.setAdapter(new MenuListAdapter());
		}
		ReactorController.reactorController.rootActivity.registerForContextMenu(listView);    
		listView.setOnItemClickListener(this);
		return listView;
	}

	/**
	 * Same setup on a MenuListView, but it also keeps the default selector before any item style
	 * changes it and applies the fading-edge flag.
	 */
	public ListView createListView(boolean enableFadingEdge) {
		MenuListView listView = new MenuListView(getContext());
		listView.setOnScrollListener(this);
		defaultMenuListSelector  = listView.getSelector();
		if (hasPagebreaks()) {
			MenuListPageAdapter d = new MenuListPageAdapter();
			d.setPage(currentPage);
			listView.setAdapter(d);
		} else {
			listView.setAdapter(new MenuListAdapter());
		}
		ReactorController.reactorController.rootActivity.registerForContextMenu(listView);    
		listView.setOnItemClickListener(this);
		listView.setVerticalFadingEdgeEnabled(enableFadingEdge);
		return listView;
	}

	/**
	 * True while the search bar is open. While true the inline title and initiator rows leave the
	 * adapter, so every position offset in the adapter, click, context-menu and visible-view code
	 * depends on it and all must change together.
	 */
	private boolean isUsingSearchBar = false;


	/**
	 * The EditText is only a look-alike carrying the hint; a blank view laid over it, matching its
	 * top and bottom, catches taps so the placeholder itself never takes input. A tap forces the
	 * keyboard, marks the search as in use and moves focus to the real search field with the
	 * cursor at the end.
	 */
	public View createSearchBarInitiator() {

		RelativeLayout initiatorWrapper = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		EditText initiatorView = new EditText(getContext());
		initiatorView.setId(getNextUniqueViewId());
		initiatorView.setHint(getSection().getStyleString("search-bar-hint-txt", getStyleClass(), "Search"));

		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		initiatorView.setLayoutParams(lp2);

		View viewOverTheTop = new View(getContext());
		viewOverTheTop.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				isUsingSearchBar = true;
				if (searchBarView.getVisibility() == View.GONE) {
					if (!searchBarView.hasFocus()) {
						searchBarView.getEditTextView().requestFocus();
						searchBarView.getEditTextView().setSelection(searchBarView.getEditTextView().getText().length());
					}
					// Posted with zero delay so the bar is shown, the alphabetical strip hidden
					// and the adapter refreshed after this click returns; the refresh drops the
					// header rows now that isUsingSearchBar is true.
					controllerView.postDelayed(new Runnable() {
						public void run() {
							reactorSection.getReactorController().getRootActivity().runOnUiThread(new Runnable() {
								public void run() {
									if (alphabeticalScrollView != null) {
										alphabeticalScrollView.setVisibility(View.GONE);
									}

									searchBarView.setVisibility(View.VISIBLE);

									((MenuListAdapter)menuListView.getAdapter()).notifyDataSetChanged(); 
								}
							});
						}
					}, 0);

				}
			}
		});
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, initiatorView.getId());
		layoutParams.addRule(RelativeLayout.ALIGN_TOP, initiatorView.getId());

		viewOverTheTop.setLayoutParams(layoutParams);
		initiatorWrapper.addView(initiatorView);
		initiatorWrapper.addView(viewOverTheTop);
		viewOverTheTop.bringToFront();
		return initiatorWrapper;
	}

	public SearchBarView createSearchBarView() {
		// A search string already typed into an earlier search bar is carried over into the new
		// one.
		String searchString = "";
		if (searchBarView != null) {
			searchString = searchBarView.getSearchString();
		}
		searchBarView = new SearchBarView(getContext());
		searchBarView.setSearchString(searchString);
		searchBarView.getEditTextView().setHint(getSection().getStyleString("search-bar-hint-txt", getStyleClass(), "Search"));
		searchBarView.getCancelButton().setText(getSection().getStyleString("search-bar-cancel-button-txt", getStyleClass(), "Done"));
		searchBarView.getEditTextView().setText(searchString);
		searchBarView.setId(getNextUniqueViewId());

		// Typing is debounced: each change removes any pending filter run and posts a new one 1000
		// ms later, so a burst of keystrokes filters once. The run filters only when the latest
		// text differs from the text before the last edit.
		searchBarView.getEditTextView().addTextChangedListener(new TextWatcher() {
			String original_text = null;
			String new_text = null;
			public void afterTextChanged(Editable editable) {
				searchBarView.setSearchString(editable.toString());
				new_text = editable.toString();
				if (editSearchBarRunnable == null) {
					editSearchBarRunnable = new Runnable() {
						public void run() {
							if (!new_text.equals(original_text)) {

								reactorSection.getReactorController().getRootActivity().runOnUiThread(new Runnable() {
									public void run() {
										doSearchBarFilter();

									}
								});
							}
						}
					};
				}
				controllerView.removeCallbacks(editSearchBarRunnable);
				controllerView.postDelayed(editSearchBarRunnable, 1000);             

			}


			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				original_text = s.toString();

			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

		});


		// Cancel clears the text, toggles focusability to drop focus from the field, empties the
		// search string, hides the keyboard and scrolls to the top. It then reposts the filter
		// with no delay so the full list comes back, hides the bar, shows the strip again and
		// notifies the adapter so the header rows return.
		searchBarView.getCancelButton().setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (!searchBarView.getEditTextView().getText().toString().equals("")) {
					searchBarView.getEditTextView().setText("");
				}

				searchBarView.getEditTextView().setFocusable(false);
				searchBarView.getEditTextView().setFocusableInTouchMode(false);
				searchBarView.getEditTextView().setFocusable(true);
				searchBarView.getEditTextView().setFocusableInTouchMode(true);
				searchBarView.setSearchString("");
				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				scrollToTop();
				controllerView.removeCallbacks(editSearchBarRunnable);
				controllerView.postDelayed(editSearchBarRunnable, 0);


				isUsingSearchBar = false;
				if (searchBarView.getVisibility() == View.VISIBLE) {
					isUsingSearchBar = false;
					View currentFocus = reactorSection.getReactorController().getRootActivity().getCurrentFocus();
					if (currentFocus != null) {
						currentFocus.clearFocus();
					}
					searchBarView.setVisibility(View.GONE);
					if (alphabeticalScrollView != null) {
						alphabeticalScrollView.setVisibility(View.VISIBLE);
					}

					((MenuListAdapter)menuListView.getAdapter()).notifyDataSetChanged();                    

				}
			}
		});


		return searchBarView;
	}

	/**
	 * Created by the first text change and shared by the text watcher and the cancel button, so
	 * either one can cancel the other's pending run.
	 */
	protected Runnable editSearchBarRunnable = null;
	/**
	 * Refiltering is a full rebuild: createItems checks each item against the current search
	 * string.
	 */
	private void doSearchBarFilter() {
		recreateItems();
	}

	/**
	 * True means hide the item. The test is a case-insensitive substring match on the label, e.g.
	 * "Ap" keeps "Grape"; a null or empty search string hides nothing.
	 */
	protected boolean searchBarFilteredItem(MenuItem menuItem) {
		if (searchBarView != null && searchBarView.getSearchString() != null && 
				!searchBarView.getSearchString().equals("")) {
			if ((!menuItem.itemLabel.toLowerCase().contains(searchBarView.getSearchString().toLowerCase()))) {
				return true;
			}
		}

		return false;
	}

	public AlphabeticalScrollView createAlphabeticalScrollView() {
		alphabeticalScrollView = new AlphabeticalScrollView(getContext(), getSection(), getStyleClass(), this);
		alphabeticalScrollView.setId(getNextUniqueViewId());
		return alphabeticalScrollView;
	}

	/**
	 * The content object has to be a Menu for this cast to succeed.
	 */
	public Menu getMenu() {
		return (Menu)contentObject;
	}

	public DisplayableObject getDisplayableObject() {
		return (DisplayableObject)contentObject;
	}

	/**
	 * Handle when each item is clicked...
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Console.println("MenuViewController.onItemClick, position=" + position);
		if (parent.getAdapter() instanceof MenuListPageAdapter) {
			MenuListPageAdapter pageAdapter = (MenuListPageAdapter)parent.getAdapter();
			position = pageAdapter.pageStart + position;
		} else {
			if (hasInlineTitle()) {
				if (isUsingSearchBar == false) {
					if (position == 0) {
						return;
					}
					position--;
				}
			}
			if (hasSearchBar()) {
				if (isUsingSearchBar == false) {
					if (position == 0) {
						return;
					}
					position--;
				}
			}            
		}
		onMenuItemClick(position);
	}


	/**
	 * Only MenuButton views come here; configureItemView registers this listener on rows that do
	 * not show text.
	 */
	@Override
	public void onClick(View view) {
		Console.println("MenuViewController.onClick, position=" + view);
		if (view instanceof MenuButton) {
			invokeTarget(((MenuButton)view).getButtonTarget());
		}
	}
	
	/**
	 * Method used to handle selecting the menuitem a position
	 * @param position
	 */
	public void onMenuItemClick(int position) {
		Console.println("MenuViewController.onItemClick, position=" + position);


		if (menuViewItems[position].isSubHeading) {
			return;
		} else if (!menuViewItems[position].menuItem.isSelectable()) {
			return;
		} else {
			if (menuViewItems[position].targetedMenuItem != null) {
				invokeTarget(menuViewItems[position].targetedMenuItem.itemTarget);
			}
		}
	}
	
	/**
	 * Reloads the items for the menu...
	 */
	public void reloadItems() {
		recreateItems();
	}
	
	/**
	 * The "reloaditems" macro rebuilds the items here; other targets go to the base controller.
	 */
	public void invokeTarget(String target) {
		if (Script.isMacro(target, "reloaditems")) {
			reloadItems();
		} else {
			super.invokeTarget(target);
		}
	}
	
	/**
	 * Method which returns the way in which the command should be
	 * displayed. The menu's default command is invoked directly.
	 */
	public int getCommandDisplayMethod(CommandObject command, String target) {
		DisplayableObject dObject = (DisplayableObject)contentObject;
		// Only the command whose id matches the displayable object's default command gets 0; the
		// others are decided by the base class.
		if (command.objectId.equals(dObject.defaultCommand)) {
			return 0;
		} else {
			return super.getCommandDisplayMethod(command, target);
		}
	}
	

	@Override
	public void revalidate() {
		super.revalidate();
		String styleClass = getStyleClass();

		if (menuListView != null) {
			boolean smoothScroll = getSection().getStyleFlag("smooth-scrollbar-enabled", styleClass, true);
			menuListView.setSmoothScrollbarEnabled(smoothScroll);
			if (menuListView instanceof MenuListView) {
				int scrollbarItemHeight = getSection().getStyleInteger("scrollbar-item-height", styleClass, -1);
				((MenuListView)menuListView).setScrollbarItemHeight(scrollbarItemHeight);
			}
		}

		labelTextProperties = getSection().getStyleFont("txt-font", styleClass);
		labelTextProperties.setTextColor(getSection().getStyleColor("txt-clr", styleClass, 
				labelTextProperties.getTextColor()));
		detailsLabelTextProperties = getSection().getStyleFont("txt2-font", styleClass);
		detailsLabelTextProperties.setTextColor(getSection().getStyleColor("txt2-clr", styleClass, 
				detailsLabelTextProperties.getTextColor()));
		rowHeight = getSection().getStyleInteger("menu-row-height", styleClass, -1);
		altNumLines = getSection().getStyleInteger("menu-alt-num-lines", styleClass, 1);

		if (menuListView != null) {
			// A zero cache color hint keeps the list background from being painted over with a
			// solid color while it scrolls.
			menuListView.setCacheColorHint(0);
			Drawable divDrawable = getSection().getStyleDrawable("list-sep-img", styleClass);
			if (divDrawable != null) {
				Console.println("Setting divider: " + divDrawable);
				menuListView.setDivider(divDrawable);    
			} else {
				int dividerHeight = getSection().getStyleInteger("list-sep-height", styleClass, 1);
				int dividerColor = 
					getSection().getStyleColor("list-sep-clr", styleClass, DEFAULT_SEPARATOR_COLOR);
				// A new divider is made only when the current one is not a ReactorColorDrawable of
				// the same color, and the height is applied together with that new divider.
				if (!(menuListView.getDivider() instanceof ReactorColorDrawable) ||
						((ReactorColorDrawable)menuListView.getDivider()).getColor() != dividerColor) {
					menuListView.setDivider(new ReactorColorDrawable(dividerColor));    
					menuListView.setDividerHeight(dividerHeight);
				}
			}
		}


		for (Re4ctorViewController c : subControllers.values()) {
			c.revalidate();
		}
		for (int i = 0; i < menuViewItems.length; i++) {
			menuViewItems[i].revalidate();
		}
	}
	
	/**
	 * Maps an item index to its row view on screen. With an inline title and a closed search bar,
	 * adapter row 0 gives firstVisibleIndex -1, so item 2 maps to child 3. Returns null when the
	 * item is off screen or the child is not a MenuItemView.
	 */
	public MenuItemView getVisibleMenuItemViewAtIndex(int index) {
        if (menuListView == null) {
            return null;
        }

        int firstVisibleIndex = menuListView.getFirstVisiblePosition();
        int lastVisibleIndex = menuListView.getLastVisiblePosition();
        
        if (menuListView.getAdapter() instanceof MenuListPageAdapter) {
            MenuListPageAdapter pageAdapter = (MenuListPageAdapter)menuListView.getAdapter();
            firstVisibleIndex = firstVisibleIndex + pageAdapter.pageStart;
            lastVisibleIndex = lastVisibleIndex + pageAdapter.pageStart;
        } else {
            if (hasInlineTitle()) {
                if (isUsingSearchBar == false) {
                    firstVisibleIndex--;
                    lastVisibleIndex--;
                }
            }
            if (hasSearchBar()) {
                if (isUsingSearchBar == false) {
                    firstVisibleIndex--;
                    lastVisibleIndex--;
                }
            }         
        }
        
        if (index >= firstVisibleIndex && index <= lastVisibleIndex) {
            View itemView = this.menuListView.getChildAt(index - firstVisibleIndex);
            
            if (itemView instanceof MenuItemView) {
                return (MenuItemView) itemView;
            }
        }
        
        return null;
	}
	
	public void resourceLoaded(MidpResource resource) {
		super.resourceLoaded(resource);
		// In tab mode the first item whose image matches triggers a rebuild of all tabs, and the
		// method returns right after, before the loop that passes the resource to sub-controllers.
		if (contentView instanceof Re4ctorTabHost) {
			Console.println("ResourceLoaded for tab host");
			Re4ctorTabHost be = (Re4ctorTabHost)contentView;
			for (int i = 0; i < menuViewItems.length; i++) {
				if (menuViewItems[i].menuItem.itemImage.equals(resource.getResourceId())) {
					// Update to show this..
					Console.println("Recreating tabs for icon " + resource.getResourceId());
					try {
						be.clearAllTabs();
						addTabs(be);
					} catch (Exception ex) {
						Console.println("Could not recreate tabs in tab host", ex);
					}
					return;
				}
			}
		} else {
			// In list mode only rows on screen are updated at once; rows off screen pick up the
			// image the next time getView configures them.
			for (int i = 0; i < menuViewItems.length; i++) {
				if (menuViewItems[i].menuItem.itemImage.equals(resource.getResourceId())) {
					// Update to show this..
					MenuItemView view = getVisibleMenuItemViewAtIndex(i);
					
					if (view != null) {
						// A static icon is replaced and sized again with the new bitmap so its
						// height can follow the aspect ratio; a row with a running animation only
						// has its icon layout reapplied.
						if (view.getAnimationDrawable() == null) {
                            view.setIcon(resource.getImage());

                            menuViewItems[i].configureItemViewIcon(view, new Bitmap[] {(resource.getImage())});
						} else {
			                menuViewItems[i].configureItemViewIcon(view, null);
						}
					}
				}
			}
            
            // A loaded resource matching the "qimg" property refreshes the inline title image.
            String qImg = this.contentObject.getPropertyString("qimg", null);
            if (qImg != null &&
                resource.getResourceId().equals(qImg)) {
                if (super.getInlineTitleView() != null) {
                    revalidateInlineTitleView(super.getInlineTitleView());
                }
            }
		}
		for (Re4ctorViewController c : subControllers.values()) {
			c.resourceLoaded(resource);
		}
	}

	/**
	 * Rows that hide their text show a MenuButton, and its clicks go to onClick.
	 */
	public void configureItemView(MenuItemView itemView, int position) {
		menuViewItems[position].configureItemView(itemView);

		if (!itemView.isShowText()) {
			itemView.getMenuButton().setOnClickListener(this);
		}
	}

	/**
	 * Each call returns a fresh MenuItemView; the adapter calls it when it has no view to reuse.
	 */
	public MenuItemView createItemView(MenuViewItem menuViewItem) {
		return new MenuItemView(getContext());
	}

	/**
	 * Pairs an item's target (TargetedMenuItem) with its resolved content (MenuItem) and caches
	 * that item's style values. revalidate has to run before configureItemView, which does it
	 * itself if needed.
	 */
	public class MenuViewItem  {
		public static final String MENU_TYPE_TEXT = "TEXT";
		public static final String MENU_TYPE_BUTTON = "BUTTON";
		public TargetedMenuItem targetedMenuItem = null;
		public MenuItem menuItem = new MenuItem();
		public TextProperties itemLabelTextProperties = new TextProperties();
		public TextProperties itemDetailsLabelTextProperties = new TextProperties();
		public TextProperties itemNotSelectableTextProperties = new TextProperties();
		private int iconWidth = -1;
		private int iconHeight = -1;
		private int iconMaxWidth = -1;
		private int iconMaxHeight = -1;
		private String iconMode = "";
		private Insets iconInsets = Insets.zeroInsets();
		private int itemBackgroundColor = 0;
		private Integer itemBackgroundColorPressed = null;
		private Insets itemPadding = DEFAULT_ITEM_PADDING;
		private int leftViewWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
		private String menuCellAccessory = "";
		private String menuCellAccessoryImg = "";
		private Integer menuCellShadowColor = null;
		private Integer menuCellBorderColor = null;
		private String menuTextAlign = "";
		private String menuItemType = MENU_TYPE_TEXT; // other possible types are BUTTON
		/**
		 * Read from "sub-header-flag"; subheadings are disabled in the adapters and ignored on
		 * click.
		 */
		boolean isSubHeading = false;
		/**
		 * Lets configureItemView find items whose styles were never read and read them first.
		 */
		boolean hasDoneRevalidate = false;

		/**
		 * A null MenuItem is replaced with an empty one so later code can use menuItem without
		 * checking for null.
		 */
		public MenuViewItem(TargetedMenuItem targetedMenuItem, MenuItem menuItem) {
			this.targetedMenuItem = targetedMenuItem;
			this.menuItem = menuItem;
			if (menuItem == null) {
				this.menuItem = new MenuItem();
			}
		}

		public MenuViewItem() {
		}
		
		public String getItemId() {
			return menuItem.getObjectId();
		}

		public void revalidate() {
			String styleClass = getStyleClass();

			// "header-style" names another style class used only for the main label's font and
			// colors; without it the item's own class is used.
			String subheadinstyleclass = getSection().getStyleValue("header-style", styleClass);
			if (subheadinstyleclass == null || subheadinstyleclass.length() == 0) {
				subheadinstyleclass = styleClass;
			}
			isSubHeading = 
				getSection().getStyleFlag("sub-header-flag", styleClass, false);
			itemLabelTextProperties = getSection().getStyleFont("txt-font", subheadinstyleclass);
			itemLabelTextProperties.setTextColor(getSection().getStyleColor("txt-clr", subheadinstyleclass, 
					itemLabelTextProperties.getTextColor()));
			itemLabelTextProperties.setTextColorHighlighted(getSection().getStyleColor("txt-clr-highlighted", subheadinstyleclass));        

			itemDetailsLabelTextProperties = getSection().getStyleFont("txt2-font", styleClass);
			itemDetailsLabelTextProperties.setTextColor(getSection().getStyleColor("txt2-clr", styleClass, 
					itemDetailsLabelTextProperties.getTextColor()));
			itemDetailsLabelTextProperties.setTextColorHighlighted(getSection().getStyleColor("txt2-clr-highlighted", styleClass));

			// Unselectable label text uses the item's "txt-font" and takes its color from
			// "item-not-selectable-txt-clr", falling back to the label color worked out above.
			itemNotSelectableTextProperties = getSection().getStyleFont("txt-font", styleClass);
			itemNotSelectableTextProperties.setTextColor(getSection().getStyleColor("item-not-selectable-txt-clr", styleClass, 
					itemLabelTextProperties.getTextColor()));        
 			// "menu-icon-size" is the default for both width and height, and the specific width
 			// and height styles override it.
 			int sameScaleSize = getSection().getStylePixels("menu-icon-size", styleClass, -1);
			iconWidth = getSection().getStylePixels("menu-icon-width", styleClass, sameScaleSize); 
			iconHeight = getSection().getStylePixels("menu-icon-height", styleClass, sameScaleSize);

			iconMaxWidth = getSection().getStylePixels("menu-icon-max-width", styleClass, -1); 
			iconMaxHeight = getSection().getStylePixels("menu-icon-max-height", styleClass, -1);


			iconMode = getSection().getStyleString("menu-icon-mode", styleClass, "");
			iconInsets = getSection().getStyleInsets("menu-icon-insets", styleClass, Insets.zeroInsets());

			itemPadding = getSection().getStyleInsets("menu-cell-padding", styleClass, DEFAULT_ITEM_PADDING);            

			leftViewWidth = getSection().getStyleInteger("menu-left-width", styleClass, ViewGroup.LayoutParams.WRAP_CONTENT);

			itemBackgroundColor = getSection().getStyleColor("item-bkg-clr", styleClass, 0);
			itemBackgroundColorPressed = getSection().getStyleColor("item-bkg-clr-highlighted", styleClass);
			// A styled pressed color switches the list selector to transparent so the row's own
			// pressed background shows. The list is shared, so the last item revalidated decides
			// the selector.
			if (menuListView != null) {
				if (itemBackgroundColorPressed != null) {
					menuListView.setSelector(android.R.color.transparent);
				} else {
					menuListView.setSelector(defaultMenuListSelector);
				}
			}
			menuCellAccessory = getSection().getStyleString("menu-cell-accessory", styleClass, "");
			menuCellAccessoryImg = getSection().getStyleString("menu-cell-accessory-img", styleClass, "");

			menuTextAlign = getSection().getStyleString("menu-txt-align", styleClass, "");

			menuItemType = getSection().getStyleString("menu-item-type", styleClass, MENU_TYPE_TEXT);

			menuCellShadowColor = getSection().getStyleColor("menu-cell-shadow-clr", styleClass);
			menuCellBorderColor = getSection().getStyleColor("menu-cell-border-clr", styleClass);

			hasDoneRevalidate = true;
		}

		public String getStyleClass() {
			// The item's style comes before the controller's, e.g. "bold" and "menu" give "bold
			// menu"; trim removes the space when the item has no style.
			String styleClass = MenuViewController.this.getStyleClass();
			if (menuItem != null) {
				return (menuItem.itemStyle + " " + styleClass).trim();
			} else {
				return styleClass.trim();
			}
		}

		public String getItemLabel() {
			if (menuItem == null) {
				return "";
			}
			return menuItem.getLabel();
		}

		public void configureItemView(MenuItemView itemView) {
			// Called for each row as it is drawn. It sets text and fonts, padding, the background
			// for the border, shadow and pressed-color case, the icon, the accessory, the button
			// type, alignment and cell margins.
			if (!hasDoneRevalidate) {
				Console.println("configureItemView called before item revalidated, fixing...");
				revalidate();
			}
			String label = menuItem.itemLabel;
			String text = menuItem.itemText;
			itemView.setLabel(getCompiledText(label));
			itemView.setText(getCompiledText(text));
			ReactorTextView labelView = itemView.getLabelView();
			itemView.getMenuButton().setTextProperties(itemLabelTextProperties);
			labelView.setTextProperties(itemLabelTextProperties);

			if (!menuItem.isSelectable()) {
				labelView.setTextProperties(itemNotSelectableTextProperties);
			} 

			// The label gets a small bottom gap only when body text follows it.
			if (label.length() > 0 && text.length() > 0) {
				labelView.setPadding(0, 0, 0, DEFAULT_TABLE_CELL_LABEL_TEXT_PADDING);
			} else {
				labelView.setPadding(0, 0, 0, 0);
			}

			String label2 = menuItem.itemLabel2;
			if (label2 != null) {
				itemView.setLabel2(getCompiledText(label2));
				itemView.getLabel2View().setTextProperties(itemDetailsLabelTextProperties);
				if (label2.length() > 0 && text.length() > 0) {
					labelView.setPadding(0, 0, 0, DEFAULT_TABLE_CELL_LABEL_TEXT_PADDING);
				} else {
					labelView.setPadding(0, 0, 0, 0);
				}
				itemView.getLabel2View().setPadding(
						itemPadding.left(), 
						itemPadding.top(), 
						itemPadding.right(), 
						itemPadding.bottom());
			} else {
				itemView.setLabel2("");
			}
			itemView.getDetailsLabelView().setTextProperties(itemDetailsLabelTextProperties);
			itemView.getTextFrame().setPadding(itemPadding.left(), 
					itemPadding.top(),
					itemPadding.right(),
					itemPadding.bottom());

			itemView.getButtonFrame().setPadding(itemPadding.left(), 
					itemPadding.top(),
					itemPadding.right(),
					itemPadding.bottom());                                              

			
			// With a pressed color, the StylingManager calls get it as an extra argument; without
			// one, the same four border and shadow cases are used without it, and the last case
			// sets a plain background color.
			if (itemBackgroundColorPressed != null) {
				if (menuCellBorderColor != null && menuCellShadowColor != null) {
					StylingManager.createBorderWithShadow(itemView.getContainerFrame(),
							menuCellBorderColor.intValue(), 
							1, 
							0, 
							itemBackgroundColor, 
							itemBackgroundColorPressed.intValue(), 
							menuCellShadowColor.intValue(),
							false);
					
				} else if (menuCellBorderColor != null && menuCellShadowColor == null) {
					StylingManager.createBorder(itemView.getContainerFrame(),
							menuCellBorderColor.intValue(),
							1,
							0,
							itemBackgroundColor);

					
				} else if (menuCellShadowColor != null) {
					StylingManager.createBorderWithShadow(itemView.getContainerFrame(),
							0, 
							0, 
							0, 
							itemBackgroundColor, 
							itemBackgroundColorPressed.intValue(), 
							menuCellShadowColor.intValue(),
							false);
					
				} else {
					StylingManager.createBackground(itemView.getContainerFrame(), 
							itemBackgroundColor, 
							itemBackgroundColorPressed);                                        
				}
			} else {
				if (menuCellBorderColor != null && menuCellShadowColor != null) {
					StylingManager.createBorderWithShadow(itemView.getContainerFrame(),
							menuCellBorderColor.intValue(), 
							1, 
							0, 
							itemBackgroundColor, 
							menuCellShadowColor.intValue(),
							false);
				} else if (menuCellBorderColor != null && menuCellShadowColor == null) {
					StylingManager.createBorder(itemView.getContainerFrame(),
							menuCellBorderColor.intValue(), 
							1, 
							0, 
							itemBackgroundColor);
				} else if (menuCellShadowColor != null) {
					StylingManager.createBorderWithShadow(itemView.getContainerFrame(),
							0, 
							0, 
							0, 
							itemBackgroundColor, 
							menuCellShadowColor.intValue(),
							false);
				} else {
					itemView.getContainerFrame().setBackgroundColor(itemBackgroundColor);
				}
			}

			
			// An image that cannot be resolved falls back to the "default-item-icon" property. One
			// bitmap is a static icon; several are animation frames using the image's frame time.
			if (menuItem.itemImage.length() > 0) {
				Bitmap[] image = getSection().getBitmapImageArray(menuItem.itemImage);
				if (image == null) {
					String attr = contentObject.getProperty("default-item-icon");
					image = getSection().getBitmapImageArray(attr);
				}
				if (image != null) {
                    if (image.length == 1) {
						itemView.setIcon(image[0]);    
                    } else {
                       itemView.setIcons(image, getSection().getBitmapImagesFrameTime(menuItem.itemImage));
                    }		
                      configureItemViewIcon(itemView, image);
				}
			}

			// The accessory appears only for "detail" items whose target is neither empty nor
			// "__null"; the item's own right image wins, then "menu-cell-accessory-img", then the
			// view's default icon.
			if ("detail".equals(menuCellAccessory) 
					&& targetedMenuItem!=null
					&& !"".equals(targetedMenuItem
							.itemTarget) 
					&&  !"__null".equals(targetedMenuItem
							.itemTarget)) {
				if (menuItem.itemRightImage != null) {
					itemView.setRightIcon(getSection().getBitmapImage
							(menuItem.itemRightImage));
				} else {
					if("".equals(menuCellAccessoryImg)){
						itemView.showRightIcon();
					}else{
						itemView.setRightIcon(getSection().getBitmapImage(menuCellAccessoryImg));

					}
				}
			}
			// Only the right icon frame gets extra padding here.
			if(itemView.isRightIconFound()){
				itemView.getRightIconFrame().setPadding(0,0, itemPadding.right(),0);
			}

			// Button-type rows show a MenuButton carrying the item's target.
			if (MENU_TYPE_BUTTON.equalsIgnoreCase(menuItemType)){
				itemView.showMenuButton(targetedMenuItem.itemTarget);
			}
			
			// Only "center", "right" and "left" are recognised, ignoring case; other values leave
			// the alignment unchanged.
			if(menuTextAlign!=null && menuTextAlign.length()>0){
				if("center".equalsIgnoreCase(menuTextAlign)){
					itemView.setTextAlign(Gravity.CENTER);
                } else if ("right".equalsIgnoreCase(menuTextAlign)) {
                    itemView.setTextAlign(Gravity.RIGHT);
				}else if ("left".equalsIgnoreCase(menuTextAlign)) {
					itemView.setTextAlign(Gravity.LEFT);
				}
			}
			// Cell margins come from "menu-cell-margin" and default to zero on all sides.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT);

			Insets cellMargin = getSection().getStyleInsets("menu-cell-margin", getStyleClass(), DEFAULT_MENU_CELL_MARGIN);

			layoutParams.setMargins(cellMargin.left(), 
							      cellMargin.top(),
									      cellMargin.right(),
									    		  cellMargin.bottom());            

			itemView.getContainerFrame().setLayoutParams(layoutParams);
		}
	    
        /**
         * Adjusting view bounds is turned on only when a max width or height is styled; a missing
         * max becomes Integer.MAX_VALUE. A negative width becomes wrap content.
         */
        public void configureItemViewIcon(MenuItemView itemView, Bitmap[] bitmaps) {
            ImageView imageView = itemView.getIconView();
            if (iconMaxWidth < 0 && iconMaxHeight < 0) {
                imageView.setAdjustViewBounds(false);
            } else {
                imageView.setAdjustViewBounds(true);
            }
            if (iconMaxWidth >= 0) {
                imageView.setMaxWidth(iconMaxWidth);
            } else {
                imageView.setMaxWidth(Integer.MAX_VALUE);
            }
            if (iconMaxHeight >= 0) {
                imageView.setMaxHeight(iconMaxHeight);
            } else {
                imageView.setMaxHeight(Integer.MAX_VALUE);
            }
            int iWidth = iconWidth;
            if (iWidth < 0) {
                iWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            int iHeight = iconHeight;
            if (iHeight < 0) {
                // With only a width styled, the height follows the first bitmap's aspect ratio:
                // width 40 and a 100x50 bitmap give 40*50/100 = 20, rounded down by integer
                // division. Without a bitmap it wraps content.
                if (iconWidth >= 0) {
                    // figure out what the optimal height is...                    
                    Bitmap bm = null; 
                    if (bitmaps !=null && bitmaps.length > 0) {
                        bm = bitmaps[0];
                        iHeight = (iconWidth*bm.getHeight())/bm.getWidth();
                    } else {
                        iHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                } else {
                    iHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
                }            
            }
            // "menu-icon-mode" sets the icon's position in its frame and also its scale type;
            // "center" affects both, and unknown modes keep centered gravity.
            int gravity = Gravity.CENTER;
            if (iconMode.equalsIgnoreCase("bottom")) {
                gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            } else if (iconMode.equalsIgnoreCase("bottomleft")) {
                gravity = Gravity.BOTTOM | Gravity.LEFT;
            } else if (iconMode.equalsIgnoreCase("bottomright")) {
                gravity = Gravity.BOTTOM | Gravity.RIGHT;
            } else if (iconMode.equalsIgnoreCase("center")) {
                gravity = Gravity.CENTER;
            } else if (iconMode.equalsIgnoreCase("left")) {
                gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            } else if (iconMode.equalsIgnoreCase("right")) {
                gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            } else if (iconMode.equalsIgnoreCase("top")) {
                gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            } else if (iconMode.equalsIgnoreCase("topleft")) {
                gravity = Gravity.TOP | Gravity.LEFT;
            } else if (iconMode.equalsIgnoreCase("topright")) {
                gravity = Gravity.TOP | Gravity.RIGHT;
            }

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(iWidth, iHeight, gravity);
            imageView.setLayoutParams(params);

            // "aspectfill" must match case exactly, unlike the other modes; any unknown mode
            // scales with CENTER_INSIDE.
            if (iconMode.equals("aspectfill")) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else if (iconMode.equalsIgnoreCase("aspectfit")) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);            
            } else if (iconMode.equalsIgnoreCase("center")) {
                imageView.setScaleType(ImageView.ScaleType.CENTER);
            } else if (iconMode.equalsIgnoreCase("centerinside")) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else if (iconMode.equalsIgnoreCase("scalefill")) {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);            
            }

            FrameLayout iconFrame = itemView.getIconFrame();
            iconFrame.setPadding(iconInsets.left(), 
                                 iconInsets.top(), 
                                 iconInsets.right(), 
                                 iconInsets.bottom());
            // The icon frame width comes from "menu-left-width"; the frame needs layout params
            // already set for this to work.
            ViewGroup.LayoutParams lp = iconFrame.getLayoutParams();
            lp.width = leftViewWidth;
            iconFrame.setLayoutParams(lp);
        }
	    
	    
		public int getIconWidth() {
			return iconWidth;
		}

		public Insets getItemPadding() {
			return itemPadding;
		}

		public MenuItem getMenuItem() {
			return menuItem;
		}

		/**
		 * The value applies at the next configureItemViewIcon, and the next revalidate overwrites
		 * it.
		 */
		public void setIconWidth(int iconWidth) {
			this.iconWidth = iconWidth;
		}


	}

	/**
	 * Adapter which uses the new dynamic menuItems as well as
	 * handles pages if the pagebreak property is set.
	 */
	public class MenuListPageAdapter extends MenuListAdapter {
		int pageStart = 0;        
		int pageItemCount = 0;

		public MenuListPageAdapter() {
			super();
		}

		/**
		 * The row count is the next page's start minus this page's start, e.g. starts 2 and 4 give
		 * 2 rows; the last page ends at the item count.
		 */
		public void setPage(int page) {
			pageStart = getPageStartIndex(page);
			pageItemCount = getPageStartIndex(page+1) - pageStart;
		}

		public Object getItem(int position) {
			return menuViewItems[pageStart + position];
		}

		public View createView(int position, MenuItemView convertView) {
			return super.createView(pageStart + position, convertView);
		}

		public int getCount() {
			return pageItemCount;
		}

		/**
		 * Returns the absolute item index, which MenuListAdapter.getView passes to menuViewItems
		 * for its reuse checks.
		 */
		public long getItemId(int position) {
			return pageStart + position;
		}

		public boolean isEnabled(int position) {
			int index = pageStart + position;
			return !menuViewItems[index].isSubHeading && 
			menuViewItems[index].menuItem.isSelectable();
		}
	}



	/**
	 * The list adapter. Row 0 is the inline title and the next row is the search initiator, each
	 * only when enabled and while the search bar is closed; the items follow.
	 */
	public class MenuListAdapter extends BaseAdapter {
		public int getCount() {
			// E.g. an inline title, a search bar and 5 items give 7 rows while searching is off
			// and 5 while it is on.
			int extraCount = 0;
			if (hasInlineTitle()) {
				if (isUsingSearchBar == false) {
					extraCount++;
				}
			}
			if (hasSearchBar()) {
				if (isUsingSearchBar == false) {
					extraCount++;
				}
			}            
			return extraCount + menuViewItems.length;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		public Object getItem(int position) {
			// Returns the title, the string "searchBar" or a MenuViewItem, depending on the row.
			if (hasInlineTitle()) {
				if (isUsingSearchBar == false) {
					if (position == 0) {
						return getTitle();
					}
					position--;
				}
			}
			if (hasSearchBar()) {
				if (isUsingSearchBar == false) {
					if (position == 0) {
						return "searchBar";
					}
					position--;
				}
			}            
			return menuViewItems[position];
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		public long getItemId(int position) {
			// After getView removes the header rows, this same value is the item index.
			return position;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// Header rows are built new on every call and are never reused views.
			if (hasInlineTitle() && !(this instanceof MenuListPageAdapter)) {
				if (isUsingSearchBar == false) {

					if (position == 0) {
						return createInlineTitleView();
					}
					position--;
				}
			}
			if (hasSearchBar() && !(this instanceof MenuListPageAdapter)) {
				if (isUsingSearchBar == false) {

					if (position == 0) {
						View view = MenuViewController.this.createSearchBarInitiator();
						return view;
					}
					position--;
				}
			}


			// A reused view is dropped when a non-"other" choice view would show an "other" item,
			// or when its reuse id differs from the item's "reuse-id" property.
			MenuItemView itemView = null;
			if (convertView instanceof MenuItemView) {
				itemView = (MenuItemView)convertView;
				// an 'other' item must not reuse a choice item view that is not 'other'
				if (itemView instanceof ChoiceItemView) {
					ChoiceItemView cv = (ChoiceItemView)itemView;
					if (!cv.isOther() && menuViewItems[(int) getItemId(position)].menuItem.hasProperty("other")) {
						itemView = null;
					}
				}
				if(itemView != null) {
					String menuItemReuseId = menuViewItems[(int) getItemId(position)].menuItem.getPropertyString("reuse-id","");
					if(!itemView.getReuseId().equals(menuItemReuseId)) {
						itemView = null;
					}
				}
			}
			final View view = createView(position, itemView);

			// Half a second after a row is handed out, its icon animation is started if it is not
			// already running, once the row is attached and drawn.
			if (contentView != null) {
				contentView.postDelayed(new Runnable() {
					public void run() {
						if (view instanceof MenuItemView) {
							MenuItemView itemView = (MenuItemView)view;
							synchronized (itemView) {
								// Begin animation...
								AnimationDrawable animation = itemView.getAnimationDrawable();
								if (animation != null) {
									if (!animation.isRunning()) {
										animation.start();
									}
								}
							}
						}
					}
				}, 500);

			}
			return view;
		}
        
        /**
         * The position here is an absolute item index. A reused view is reset before being
         * configured, and the "menuItemViewCreated" hook runs last so it sees the configured view
         * and can change it.
         */
        public View createView(int position, MenuItemView convertView) {
			if (convertView == null) {
				convertView = createItemView(menuViewItems[position]);
			} else {
				convertView.resetItemView();
			}
			configureItemView(convertView, position);
            
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("view_controller", MenuViewController.this);
            params.put("menu_view_item", menuViewItems[position]);
            params.put("item_view", convertView);     
            getSection().getReactorController().getHookManager()
            .throwHook("menuItemViewCreated", params); 
			return convertView;
		}

		/**
		 * False makes the ListView ask isEnabled for each row, which disables header rows,
		 * subheadings and unselectable items.
		 */
		public boolean areAllItemsEnabled() {
			return false;
		}

		public boolean isEnabled(int position) {
			if (hasInlineTitle()) {
				if (isUsingSearchBar == false) {
					if (position == 0) {
						return false;
					}
					position--;
				}
			}            
			if (hasSearchBar()) {
				if (isUsingSearchBar == false) {
					if (position == 0) {
						return false;
					}
					position--;
				}
			}
			boolean isEnabled = !menuViewItems[position].isSubHeading && 
			menuViewItems[position].menuItem.isSelectable();
			return isEnabled;
		}

		public boolean hasStableIds() {
			return true;
		}
	}
	/**
	 * In list mode the page buttons follow each scroll callback; in page mode they change only
	 * when the page changes.
	 */
	public void onScroll(AbsListView list, int firstVisible, int visibleItemCount, int totalItemCount) {
		if (!hasPagebreaks()) {
			updatePageUpDownButtons();
		}
		if(scrollDownImage != null){
			updateScrollDownImage();
		}
	}    
	public void onScrollStateChanged(AbsListView list, int scrollState) {

	}



	/**
	 * Buttons are made only when the controller view is a RelativeLayout and a content container
	 * exists; otherwise they stay null.
	 */
	public void createPageScrollButtons() {
		RelativeLayout layout = null;
		if (controllerView instanceof RelativeLayout) {
			layout = (RelativeLayout)controllerView;
		}

		ViewGroup contentView = contentContainer;
		if (layout != null && contentView != null) {
			createPageScrollButtons(layout, contentView);            
		}
	}
	/**
	 * Buttons are placed relative to the content view's id, aligned "right" by default. When
	 * "page-scroll-up-enabled" or "page-scroll-down-enabled" is false the button is still created
	 * but not added, so visibility updates still apply to it.
	 */
	public void createPageScrollButtons(RelativeLayout layout, View contentView) {
		String styleClass = getStyleClass();
		ReactorSection section = getSection();
		int imageMargin = section.getStyleInteger("page-scroll-img-margin", styleClass, 5);
		int imagePadding = section.getStyleInteger("page-scroll-img-padding", styleClass, 10);

		// create the page up image
		pageUpButton = new ImageButton(getContext());
		pageUpButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				scrollPageUp();
			}
		});

		Drawable pageUpDrawable = section.getStyleDrawable("page-scroll-up-img", styleClass);
		if (pageUpDrawable != null) {
			pageUpButton.setBackgroundDrawable(pageUpDrawable);
		} else {
			pageUpButton.setImageResource(android.R.drawable.arrow_up_float);
		}

		// An align value other than left, right or center adds no horizontal rule, leaving only
		// the top alignment.
		RelativeLayout.LayoutParams upLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (section.getStyleFlag("page-scroll-up-enabled", styleClass, true)) {
			upLayout.addRule(RelativeLayout.ALIGN_TOP, contentView.getId());
			String upAlign = section.getStyleString("page-scroll-up-align", styleClass, "right");
			if (upAlign.equals("left")) {
				upLayout.addRule(RelativeLayout.ALIGN_LEFT, contentView.getId());
			} else if (upAlign.equals("right")) {
				upLayout.addRule(RelativeLayout.ALIGN_RIGHT, contentView.getId());
			} else if (upAlign.equals("center")) {
				upLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, contentView.getId());
			} 

			upLayout.setMargins(imageMargin, imageMargin, imageMargin, imageMargin);
			layout.addView(pageUpButton, upLayout); 

		}

		// create the page down image
		pageDownButton = new ImageButton(getContext());
		pageDownButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				scrollPageDown();
			}
		});
		Drawable pageDownDrawable = section.getStyleDrawable("page-scroll-down-img", styleClass);
		if (pageDownDrawable != null) {
			pageDownButton.setBackgroundDrawable(pageDownDrawable);
		} else {
			pageDownButton.setImageResource(android.R.drawable.arrow_down_float);            
		}
		if (section.getStyleFlag("page-scroll-down-enabled", styleClass, true)) {

			RelativeLayout.LayoutParams downLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			downLayout.addRule(RelativeLayout.ALIGN_BOTTOM, contentView.getId());
			String upAlign = section.getStyleString("page-scroll-down-align", styleClass, "right");
			if (upAlign.equals("left")) {
				downLayout.addRule(RelativeLayout.ALIGN_LEFT, contentView.getId());
			} else if (upAlign.equals("right")) {
				downLayout.addRule(RelativeLayout.ALIGN_RIGHT, contentView.getId());
			} else if (upAlign.equals("center")) {
				downLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, contentView.getId());
			}

			downLayout.setMargins(imageMargin, imageMargin, imageMargin, imageMargin);

			FrameLayout downFrame = null;
			// "must-scroll-down-flag" swaps in the "force-scroll-down-text" style, which may leave
			// no text; when there is text, the button and caption share a FrameLayout.
			String scrollDownTextValue = section.getStyleString("scroll-down-text", styleClass, null);
			boolean mustDownScroll = section.getStyleFlag("must-scroll-down-flag", styleClass, false);
			if (mustDownScroll) {
				scrollDownTextValue = section.getStyleString("force-scroll-down-text", styleClass, null);
			}
			if (scrollDownTextValue != null) {
				scrollDownText = new TextView(getContext());
				scrollDownText.setText(scrollDownTextValue);
				scrollDownText.setClickable(false);
				scrollDownText.setTextColor(Color.BLACK);
				scrollDownText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,-1);
				scrollDownText.setLayoutParams(params);
				downFrame = new FrameLayout(getContext());
				downFrame.addView(pageDownButton);
				downFrame.addView(scrollDownText);
			}

			if (downFrame != null) {
				layout.addView(downFrame, downLayout);
			} else {
				layout.addView(pageDownButton, downLayout);    
			}
		}
		String scrollBkgClr = section.getStyleString("page-scroll-bkg-clr", styleClass, "");
		if (scrollBkgClr.length() > 0) {
			int scrollBkgClrValue = StyleClass.parseColor(scrollBkgClr, 0);
			pageUpButton.setBackgroundColor(scrollBkgClrValue);
			pageDownButton.setBackgroundColor(scrollBkgClrValue);
		}

		// Alpha runs from 0 to 255, and the default of 255 is fully opaque.
		int scrollImgTransparency = section.getStyleInteger("scroll-img-transparency", styleClass, 255);       
		pageUpButton.setAlpha(scrollImgTransparency);
		pageDownButton.setAlpha(scrollImgTransparency);

		pageUpButton.setPadding(imagePadding,imagePadding,imagePadding,imagePadding);        
		pageDownButton.setPadding(imagePadding,imagePadding,imagePadding,imagePadding);



	}

	/**
	 * Same requirements as createPageScrollButtons: a RelativeLayout controller view and a content
	 * container.
	 */
	public void createScrollDownImage(Drawable drawable) {
		RelativeLayout layout = null;
		if (controllerView instanceof RelativeLayout) {
			layout = (RelativeLayout)controllerView;
		}

		ViewGroup contentView = contentContainer;
		if (layout != null && contentView != null) {
			createScrollDownImage(layout, contentView, drawable);  
		}
	}

	public void createScrollDownImage(RelativeLayout layout, View contentView, Drawable drawable) {
		scrollDownImage = new ImageView(getContext());
		// setVisible with restart true resets an animated drawable to its first frame before it is
		// shown.
		drawable.setVisible(true, true);
		scrollDownImage.setImageDrawable(drawable);

		RelativeLayout.LayoutParams downLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		downLayout.addRule(RelativeLayout.ALIGN_BOTTOM, contentView.getId());
		downLayout.addRule(RelativeLayout.ALIGN_RIGHT, contentView.getId());
		downLayout.setMargins(5, 5, 5, 5);
		layout.addView(scrollDownImage, downLayout);
	}


	@Override
	public View createRootView() {
		View rootView = super.createRootView();
		String styleClass = getStyleClass();
		// Page buttons appear when the style asks for them and neither a search bar nor an
		// alphabetical strip is present, and every time pagebreaks are set. Updating right away
		// gives the correct starting visibility.
		if ((!hasSearchBar() && !hasAlphabeticalScroll() && getSection().getStyleFlag("show-page-scroll-buttons", styleClass, false)) || hasPagebreaks()) {
			createPageScrollButtons();
			updatePageUpDownButtons();
		}
		
		return rootView;
	}

	/**
	 * Row positions are turned into item indexes the same way as in onItemClick; with the page
	 * adapter the page start replaces the header offset. Each context-menu item id is the
	 * command's index, so onContextItemSelected can read commandTargets at that index. Ids that do
	 * not resolve to a CommandObject are skipped but keep their index.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int index = info.position;

		if (hasInlineTitle()) {
			if (isUsingSearchBar == false) {
				index =index-1;
			}
		}

		if (hasSearchBar()) {
			if (isUsingSearchBar == false) {
				index =index-1;
			}
		}

		if (menuListView != null && menuListView.getAdapter() instanceof MenuListPageAdapter) {
			index = info.position + ((MenuListPageAdapter)menuListView.getAdapter()).pageStart;
		}

		if (index < 0 || index >= menuViewItems.length) 
			return;

		MenuItem item = menuViewItems[index].menuItem;
		int commandCount = item.commandIds.length;
		if (commandCount == 0) {
			return;
		}
		
		// The header uses the label, or the body text when the label is empty.
		menu.setHeaderTitle(item.itemLabel.length() > 0 ? item.itemLabel : item.itemText);
	
		for (int i = 0; i < commandCount; i++) {
			ContentObject obj = reactorSection.getObject(item.commandIds[i]);
			if (obj instanceof CommandObject) {
				CommandObject command = (CommandObject)obj;
				menu.add(0, i, command.commandPriority, command.commandLabel);
			}
		}
	}

	/**
	 * Uses the same index mapping as onCreateContextMenu and invokes the target stored at the
	 * chosen command's index; it returns false.
	 */
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
		Console.println("Context menu item selected: " + menuItem.getItemId());
		int index = info.position;

		if (hasInlineTitle()) {
			if (isUsingSearchBar == false) {
				index =index-1;
			}
		}

		if (hasSearchBar()) {
			if (isUsingSearchBar == false) {
				index =index-1;
			}
		}

		if (menuListView != null && menuListView.getAdapter() instanceof MenuListPageAdapter) {
			index = info.position + ((MenuListPageAdapter)menuListView.getAdapter()).pageStart;
		}

		MenuItem item = menuViewItems[index].menuItem;
		int commandCount = item.commandIds.length;
		if (menuItem.getItemId() >= 0 && menuItem.getItemId() < commandCount) {
			String target = item.commandTargets[menuItem.getItemId()];
			if (target != null) {
				invokeTarget(target);
			}
		}      
		return false;
	}	

	/**
	 * Dock menus never show the custom title; other menu types leave it to the base class.
	 */
	public boolean shouldShowCustomTitle() {
		if  (contentObject.getPropertyString("menu-type", "").equals("dock")) {
			Console.println("Tab menu should not show Custom Title");
			return false;
		} else {
			return super.shouldShowCustomTitle();
		}

	}

	public boolean hasSearchBar() {
		return contentObject.getBooleanProperty(PROPERTY_SEARCH_BAR, false);
	}

	public boolean searchBarHideItems() {
		return contentObject.getBooleanProperty(PROPERTY_SEARCH_BAR_HIDE_ITEMS, false);
	}

	/**
	 * Only the exact values "asc" and "desc" turn on the alphabetical strip.
	 */
	public boolean hasAlphabeticalScroll() {
		String sort = contentObject.getProperty("choice-sort");
		return (sort != null && (sort.equals("asc") || sort.equals("desc")));

	}

	@Override
	public boolean currentScreenSupportsInlineTitle() {
		return true;
	}

	/* Handle tabs ... */
	View previousTab = null;

	public TabHost.TabSpec[] getTabSpecs() {
		return tabSpecs;
	}


	/**
	 * The tag is an item id. Its target's controller is reused when cached and otherwise created
	 * through the section and cached. Returns null when the item has no target.
	 */
	public View createTabContent(String tag) {
		String target = getMenu().getTargetForItemWithId(tag);
		if (target == null) {
			return null;
		}
		Re4ctorViewController otherController = subControllers.get(target);
		if (otherController != null) {
			return otherController.getView();
		}

		DisplayableObject targetObject = (DisplayableObject)reactorSection.getObject(target);
		otherController = (Re4ctorViewController)reactorSection.createUI(targetObject);
		subControllers.put(target, otherController);
		return otherController.getView();

	}

	/**
	 * Section listeners are told first, then the tabs are recolored. Appear and disappear events
	 * are passed to the controllers only when the new target already has a controller and this
	 * controller has appeared.
	 */
	public void onTabChanged(String tag) {
		for (SectionListener listener : reactorSection.getReactorController().sectionListeners) {
			listener.onTabChanged(tag, this);
		}
		if (contentView instanceof Re4ctorTabHost) {
			Re4ctorTabHost host = (Re4ctorTabHost)contentView;
			Console.println("previousTab: " + previousTab);
			if (previousTab != null)
				previousTab.setBackgroundColor(getSection().getStyleColor("tab-bkg-color", getStyleClass(), Color.argb(80, 200,200,200)));
			host.getCurrentTabView().setBackgroundColor(getSection().getStyleColor("tab-select-clr", getStyleClass(),Color.argb(80, 200,200,200)));

			previousTab = host.getCurrentTabView();
		}
		Re4ctorViewController oldController = currentController;
		String target = getMenu().getTargetForItemWithId(tag);
		if (target == null) {
			return;
		}
		currentController = subControllers.get(target);
		if (currentController != null && hasAppeared == true) {
			if (oldController != null) {
				oldController.viewWillDisappear();
			}
			Console.println("Tab view will appear");
			currentController.viewWillAppear(false);
		}
	}

	/**
	 * hasAppeared is set first so tab changes during appearance also pass events to the child; the
	 * current tab's controller is told with false.
	 */
	@Override
	public void viewWillAppear() {
		hasAppeared = true;
		super.viewWillAppear(true);
		if (currentController != null) {
			currentController.viewWillAppear(false);
		}
	}

	/**
	 * Clears hasAppeared, passes the event on, and hides any open search keyboard.
	 */
	@Override
	public void viewWillDisappear() {
		hasAppeared = false;
		super.viewWillDisappear();
		if (currentController != null) {
			currentController.viewWillDisappear();
		}
		if(hasSearchBar()) {
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(controllerView.getWindowToken(), 0);
		}

	}

	/**
	 * The current tab's controller handles back before this controller does.
	 */
	public void backSelected() {
		if (currentController != null) {
			currentController.backSelected();
		}
		super.backSelected();
	}

	/**
	 * Set by viewWillAppear and cleared by viewWillDisappear; onTabChanged passes appear events on
	 * only while it is true.
	 */
	private boolean hasAppeared = false;

	/**
	 * A live view of the cached controllers, so it changes as tabs create new ones.
	 */
	public Collection<Re4ctorViewController> getSubControllers() {
		return subControllers.values();
	}

	public ImageView[] getImageViews() {
		return tabImageViews;
	}

	public MenuViewItem[] getItems() {
		return menuViewItems;
	}

	public TextProperties getLabelTextProperties() {
		return labelTextProperties;
	}

	public ListView getMenuListView() {
        return menuListView;
	}

	public MenuViewItem[] getMenuViewItems() {
        return menuViewItems;
	}

}
