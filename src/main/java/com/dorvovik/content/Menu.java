/*
 * Holds a menu's ordered list of items, each mapping an id to a target, read from the stream or
 * built at runtime. Script commands passed to setField add, replace or remove items and set the
 * end target; other methods look up targets, truncate the list to a limit and sort by item order.
 * Insertions, removals and truncation build a new array and assign it to menuItems.
 */
package com.dorvovik.content;

import com.dorvovik.Script;
import com.dorvovik.io.DataInputWrapper;

import java.util.Arrays;
import java.util.Comparator;

public class Menu extends DisplayableObject {
  
  public static final String PROPERTY_MENU_TYPE = "menu-type";
  public static final String PROPERTY_PAGE_BREAKS = "pagebreaks";
  public static final String PROPERTY_MENU_VALIGN = "menu-valign";
  public static final String PROPERTY_QUESTION_IMAGE = "qimg";
  /** 
   * Used to set the selected item from the script
   */
  public static final String TARGET_MACRO_NAME_SET_SELECTED = "setselected";

  /** 
   * Used to trigger menu item selection from the script
   */
  public static final String TARGET_MACRO_SELECT = "__select";

  /**
   * An array of TargetedMenuItems the menu has
   */
  public TargetedMenuItem[] menuItems;
  
  /**
   * Menu constructor with the objectId given
   * @param objectId
   */
  public Menu(String objectId) {
    super(objectId);
  }

  /**
   * Stream layout: a short item count with id and target pairs, then title, commands, default
   * command, style and properties; here the style comes after the default command.
   */
  public Menu(DataInputWrapper input) {
    super(input);
    
    // Read menu items
    menuItems = new TargetedMenuItem[input.readShort()];
    for (int i = 0; i < menuItems.length; i ++) {
      menuItems[i] = new TargetedMenuItem();
      menuItems[i].itemId = input.readUTF();
      menuItems[i].itemTarget = input.readUTF();
    }
    
    objectTitle = input.readUTF();
    
    // Read the commands
    super.readCommands(input);
    
    defaultCommand = input.readUTF();
    setStyle(input.readUTF());
    
    // Read properties defensively
    super.readPropertiesSafe(input);

  }
  
  /**
   * Returns the target of the first item with a matching id, or null when none matches.
   */
  public String getTargetForItemWithId(String itemId) {
    for (int i = 0; i < menuItems.length; i ++) {
      if (menuItems[i].itemId.equals(itemId)) {
        return menuItems[i].itemTarget;
      }
    }
    
    return null;
  }

  /**
   * A missing property gives empty text rather than null.
   */
  public String getEndTarget() {
    String value = super.getProperty("endtarget");
    return value == null ? "" : value;
  }

  public String getEmptyText() {
    String value = super.getProperty("emptytext");
    return value == null ? "" : value;
  }
  
  /**
   * The base handler runs first for every command; then endtarget is also kept as a property,
   * __additem takes its position from parameter index 2 and keeps -1 (append) when that parse
   * throws, and delitem removes the first item whose id is its first parameter.
   */
  public void setField(String commandId, String value) {
    super.setField(commandId, value);
    if (commandId.equals("endtarget")) {
      super.setProperty("endtarget", value);
    } else if (commandId.startsWith("__additem")) {
      String itemId = Script.getFirstParameter(commandId);
      String itemTarget = Script.getSecondParameter(commandId);
      int position = -1;
      try {
        position = Integer.parseInt(Script.getParameter(commandId, 2));
      } catch (Throwable e) {}
      
      addItem(itemId, itemTarget, position);
    } else if (Script.isMacro(commandId, "delitem")) {
      removeItemWithId(Script.getFirstParameter(commandId));
    }
  }
  
  /**
   * Add a new item at the index position, replacing any item with the same id.
   * 
   * @param menuItemId
   * @param menuTarget
   * @param position
   */
  public void addItem(String menuItemId, String menuTarget, int position) {
    addItem(new TargetedMenuItem(menuItemId, menuTarget), position);
  }
  
  /**
   * Add a new item at the index position, replacing any item with the same id.
   * 
   * @param menuItem
   * @param index
   */
  public void addItem(TargetedMenuItem menuItem, int index) {
    // An out-of-range index, including -1, means append. With items [a,b,c], adding d at 1 gives
    // [a,d,b,c]; adding b anywhere replaces the item at index 1 in place and ignores the index.
    if (index < 0 || index > menuItems.length) {
      index = menuItems.length;
    }

    int existingIndex = indexOfItemWithId(menuItem.getItemId());
    if (existingIndex >= 0) {
      menuItems[existingIndex] = menuItem;
    } else {
      TargetedMenuItem[] tmpItems = new TargetedMenuItem[menuItems.length + 1];
      System.arraycopy(menuItems, 0, tmpItems, 0, index);
      tmpItems[index] = menuItem;
      System.arraycopy(menuItems, index, tmpItems, index + 1, menuItems.length - index);
      menuItems = tmpItems;
    }
  }
  
  private int indexOfItemWithId(String id) {
    for (int i = 0; i < menuItems.length; i ++) {
      if (menuItems[i].getItemId().equals(id)) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Indices outside the list are ignored. Removing index 1 from [a,b,c] copies a, then c, giving
   * [a,c].
   */
  public void removeItemAtIndex(int index) {
    if (index >= 0 && index < menuItems.length) {
      TargetedMenuItem[] tmpItems = new TargetedMenuItem[menuItems.length - 1];
      System.arraycopy(menuItems, 0, tmpItems, 0, index);
      System.arraycopy(menuItems, index + 1, tmpItems, index, tmpItems.length - index);
      menuItems = tmpItems;
    }
  }
  
  /**
   * Only the first item with the given id is removed.
   */
  public void removeItemWithId(String itemId) {
    for (int i = 0; i < menuItems.length; i ++) {
      if (menuItems[i].itemId.equals(itemId)) {
        removeItemAtIndex(i);
        return;
      }
    }
  }
  
  /**
   * truncate items and return any extra items (empty if none was truncated)
   * @param limit
   * @return
   */
  public TargetedMenuItem[] truncateItemsToLimit(int limit) {
    // Example: five items with limit 3 keep items 0 to 2 and return items 3 and 4; a limit at or
    // above the length returns an empty array and leaves the list unchanged.
    int overflow = menuItems.length - limit;
      
    if (overflow <= 0) {
      return new TargetedMenuItem[0];
    }
    
    TargetedMenuItem[] extra = new TargetedMenuItem[overflow];
    System.arraycopy(menuItems, limit, extra, 0, overflow);
    TargetedMenuItem[] newItems = new TargetedMenuItem[limit];
    System.arraycopy(menuItems, 0, newItems, 0, limit);
    menuItems = newItems;
    
    return extra;
  }
  
  public void orderItems() {
    // Sorts in place by ascending getOrder; Arrays.sort on objects is stable, so items with equal
    // order keep their relative positions.
    Arrays.sort(menuItems, new Comparator<TargetedMenuItem>() {
      public int compare(TargetedMenuItem o1, TargetedMenuItem o2) {
        return o1.getOrder() - o2.getOrder();
      }
    });
  }
  
  public int getObjectType() {
    return 1;
  }
}
