/*
 * Turns a parsed XML question of type grid_single or grid_multi into a grid with row and column
 * choice lists. The constructor takes over the source object's element, commands, style and
 * properties, reads the options, then parses the rows and columns children. randomizeAndSort later
 * shuffles the rows when the order attribute is "randomized", using a seed fetched through a hook.
 * Static helpers recognize grid questions and grid answer packets.
 */
package com.dorvovik.content;

import com.dorvovik.ReactorController;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.bxml.BinaryXmlObject;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.controller.Re4ctorViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class GridQuestion extends BinaryXmlObject {

  private boolean isMultiChoice = false;
  private boolean isOptionalResponse = false;

  public static final String TYPE_GRID_SINGLE = "grid_single";
  public static final String TYPE_GRID_MULTI = "grid_multi";

  private GridChoiceItem[] rowItems = EMPTY_ITEM_ARRAY;
  private GridChoiceItem[] columnItems = EMPTY_ITEM_ARRAY;
  
  private String rowOrder = "";
  
  public static final GridChoiceItem[] EMPTY_ITEM_ARRAY = new GridChoiceItem[0];
  
  /**
   * A grid question is object type 42 with a root element named question and a type attribute of
   * grid_single or grid_multi; the cast runs only after the type check has passed.
   */
  public static boolean isGridQuestion(ContentObject contentObject) {
    if (contentObject != null && contentObject.getObjectType() == 42) {
      BinaryXmlObject binaryXmlObject = (BinaryXmlObject)contentObject;
      if (binaryXmlObject.isRootElement("question") && 
          (binaryXmlObject.isRootAttribute("type", TYPE_GRID_SINGLE) ||
              binaryXmlObject.isRootAttribute("type", TYPE_GRID_MULTI))) {
        return true;
      }
    }
    return false;
  }

  public static boolean isGridAnswerPacket(AnswerPacket ap) {
    String answerType = getFormAnswerPacketType(ap);
    return (answerType != null && 
        (answerType.equals(TYPE_GRID_MULTI) ||
        answerType.equals(TYPE_GRID_SINGLE)));
  }

  /**
   * Returns the text of the sub-packet with id "type", or null when that sub-packet is absent.
   */
  public static String getFormAnswerPacketType(AnswerPacket ap) {
    AnswerPacket typeAp = ap.getAnswerPacketWithObjectId("type");
    return typeAp == null ? null : typeAp.asString();
 
  }

  public GridQuestion(BinaryXmlObject binaryXmlObj) {
    super(binaryXmlObj.objectId);
    
    // The element and command arrays are the source object's own references, not copies.
    xmlElement = binaryXmlObj.xmlElement;
    commandIds = binaryXmlObj.commandIds;
    commandTargets = binaryXmlObj.commandTargets;
    setTitle(xmlElement.getAttribute("text", ""));
    setStyle(binaryXmlObj.getStyle());
    propertyPacket = binaryXmlObj.propertyPacket;
    
    isMultiChoice = binaryXmlObj.isRootAttribute("type", TYPE_GRID_MULTI);
    rowOrder = binaryXmlObj.xmlElement.getAttribute("order", "");
    isOptionalResponse = binaryXmlObj.xmlElement.getBooleanAttribute("optional_response", false);
    
    rowItems = parseItems("rows");
    columnItems = parseItems("columns");
    
  }

  /**
   * Only rows are shuffled, and only when order is exactly "randomized"; hook handlers can put a
   * string seed under randomSeed, and if it stays null an unseeded Random is used, so the order
   * differs on each call.
   */
  public void randomizeAndSort(ReactorController reactorController, Re4ctorViewController viewController) {
    // Randomize rows
    if (rowOrder.equals("randomized")) {
      HashMap<String, Object> params = new HashMap<String, Object>();
      params.put("randomSeed", null);
      params.put("view_controller", viewController);
      params.put("content_object", this);
      reactorController.getHookManager().throwHook("getChoiceItemRandomSeed", params);
      String randomSeed = (String) params.get("randomSeed");
      GridQuestion.randomizeItems(rowItems, randomSeed);
    }
  }
  
  public String getMinColumnWidth() {
    return xmlElement.getAttribute("column_min_width");
  }
  
  public String getMaxColumnWidth() {
    return xmlElement.getAttribute("column_max_width");
  }
  
  public String getGridType() {
    return xmlElement.getAttribute("type");
  }
  
  /**
   * Linear search over the columns by id; returns null when none matches.
   */
  public GridChoiceItem getColumnItem(String key) {
    GridChoiceItem[] colItems = getColumns();
    int i = 0;
    while (i < colItems.length) {
      GridChoiceItem colItem = colItems[i];
      if (colItem.getId().equals(key)) {
        return colItem;
      }
      i ++;
    }
    return null;
  }
  
  /**
   * Keeps only direct children named choice, in document order; other children are skipped, and a
   * parent with no choices gives an empty array.
   */
  private GridChoiceItem[] parseItems(String parentElementName) {
    BinaryXmlElement rowsElement = xmlElement.getSubElement(parentElementName);
    ArrayList<GridChoiceItem> rowItems = new ArrayList<GridChoiceItem>();
    for (int i = 0; i < rowsElement.getSubElementCount(); i ++) {
      if (rowsElement.getSubElement(i).getName().equals("choice")) {
        rowItems.add(new GridChoiceItem(rowsElement.getSubElement(i)));
      }
    }

    return rowItems.toArray(new GridChoiceItem[rowItems.size()]);    
  }
  
  /**
   * Translate "#optionid" or "alias" to id.
   * 
   * @param reference
   * @return
   */
  public String resolveRowReference(String reference) {
    // Example: "#r3" gives "r3" without checking that such a row exists; "Yes" matches a row whose
    // alias is "yes" and returns that row's id; a reference matching no alias comes back
    // unchanged.
    if (reference.startsWith("#")) {
      return reference.substring(1);
    } else {
      // Assume reference is alias
      for (int i = 0; i < rowItems.length; i ++) {
        if (rowItems[i].getAlias() != null &&
            rowItems[i].getAlias().equalsIgnoreCase(reference)) {
          return rowItems[i].getId();
        }
      }
    }
    
    return reference;
  }
  
  /**
   * Randomize the order of the non-anchored items
   * @param items
   * @param seedNumber
   */
  public static void randomizeItems(GridChoiceItem[] items, String seedNumber) {
    int length = items.length;
    
    Random randomizer = null;
    
    // A seed that is not a decimal long makes Long.valueOf throw NumberFormatException; the same
    // seed always produces the same order.
    if (seedNumber != null) {
      randomizer = new Random(Long.valueOf(seedNumber).longValue());
    } else {
      randomizer = new Random();
    }
    
    int longerRange = 0;

    // Count the non-anchored items; when there are none, the array is left as it is.
    for (int i = 0; i < length; i++) {
      if (!items[i].isAnchored()) {
        longerRange ++;
      }
    }
    
    if (longerRange == 0) {
      return;
    }
    
    // Each free position i takes the k-th free item, with k drawn from 0 to count-1; for example,
    // with free items at 0, 2 and 3, i=0 and k=1 swaps items[2] into position 0. Anchored items
    // are never swapped, so they keep their positions.
    for (int i = 0; i < length; i ++) {
      if (!items[i].isAnchored()) {
        int rangeNumber = randomizer.nextInt(longerRange);
        for (int j = 0; j < length; j ++) {
          if (!items[j].isAnchored()) {
            rangeNumber --;
            // The count goes negative at the picked free item, which is swapped with position i.
            if (rangeNumber < 0) {
              // Swap the current item with the item at j
              GridChoiceItem item = items[j];
              items[j] = items[i];
              items[i] = item;
              break;
            }
          }
        }
      }
    }
  }

  public GridChoiceItem[] getColumns() {
    return columnItems;
  }

  /**
   * Returns the array itself, so reordering done by randomizeAndSort is seen by anyone holding it.
   */
  public GridChoiceItem[] getRows() {
    return rowItems;
  }

  public boolean isMultiChoice() {
    return isMultiChoice;
  }

  public boolean isOptionalResponse() {
    return isOptionalResponse;
  }

  public void setColumnItems(GridChoiceItem[] columnItems) {
    this.columnItems = columnItems;
  }

  public void setOptionalResponse(boolean isOptionalResponse) {
    this.isOptionalResponse = isOptionalResponse;
  }

  public void setRowItems(GridChoiceItem[] rowItems) {
    this.rowItems = rowItems;
  }
}
