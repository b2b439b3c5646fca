/*
 * Wraps one grid choice as a binary XML element and reads its id, label, alias and anchored and
 * exclusive flags from that element's attributes on each call. A choice either wraps an existing
 * element or is built from a menu item; static helpers test element names and read the attributes
 * of include elements.
 */
package com.dorvovik.content;

import com.dorvovik.Console;
import com.dorvovik.bxml.BinaryXmlElement;

public class GridChoiceItem {

  /**
   * Every getter reads from this element, which the first constructor stores as given, so later
   * changes to that element show up here.
   */
  private BinaryXmlElement xmlElement;
  
  public static final String XML_ATTRIBUTE_ALIAS = "alias";
  public static final String XML_ATTRIBUTE_LABEL = "label";
  public static final String XML_ATTRIBUTE_ID = "id";
  public static final String XML_ATTRIBUTE_ANCHORED = "anchored";
  public static final String XML_ATTRIBUTE_EXCLUSIVE = "exclusive";
  
  public static final String XML_ELEMENT_NAME = "choice";
  
  public static final String XML_ELEMENT_INCLUDE_NAME = "include";
  public static final String XML_ATTRIBUTE_INCLUDE = "include";
  public static final String XML_ATTRIBUTE_EXCLUDE = "exclude";
  public static final String XML_ATTRIBUTE_INCLUDE_FROM = "from";
  public static final String XML_ATTRIBUTE_INCLUDE_FILTER = "filter";
  public static final String XML_ATTRIBUTE_INCLUDE_INVERT = "invert";
  
  public GridChoiceItem(BinaryXmlElement element) {
    xmlElement = element;
  }

  /**
   * Builds a new choice element; the two flags are stored as attribute text "1" or "0" and read
   * back by isAnchored and isExclusive.
   */
  public GridChoiceItem(MenuItem item, boolean isAnchored, boolean isExclusive) {
    xmlElement = new BinaryXmlElement(XML_ELEMENT_NAME);
    xmlElement.addAttribute(XML_ATTRIBUTE_ID, item.objectId);
    xmlElement.addAttribute(XML_ATTRIBUTE_LABEL, item.itemLabel);    
    xmlElement.addAttribute(XML_ATTRIBUTE_ALIAS, item.getProperty("alias"));
    xmlElement.addAttribute(XML_ATTRIBUTE_ANCHORED, isAnchored ? "1" : "0");
    xmlElement.addAttribute(XML_ATTRIBUTE_EXCLUSIVE, isExclusive ? "1" : "0");
    Console.println("Creating grid item " + item.objectId + " anchor=" + isAnchored + " excluse=" + isExclusive);
  }
  
  public String getId() {
    return xmlElement.getAttribute(XML_ATTRIBUTE_ID);
  }
  
  public String getLabel() {
    return xmlElement.getAttribute(XML_ATTRIBUTE_LABEL);
  }
  
  public String getAlias() {
    return xmlElement.getAttribute(XML_ATTRIBUTE_ALIAS);
  }
  
  /**
   * A choice without an anchored attribute counts as not anchored, and the same default applies to
   * exclusive.
   */
  public boolean isAnchored() {
    return xmlElement.getBooleanAttribute(XML_ATTRIBUTE_ANCHORED, false);
  }
  
  public boolean isExclusive() {
    return xmlElement.getBooleanAttribute(XML_ATTRIBUTE_EXCLUSIVE, false);
  }
  
  /**
   * The name match is exact and case-sensitive, so only an element named choice qualifies.
   */
  public static boolean isChoiceElement(BinaryXmlElement element) {
    return element.getName().equals(XML_ELEMENT_NAME);
  }
  
  public static boolean isIncludeElement(BinaryXmlElement element) {
    return element.getName().equals(XML_ELEMENT_INCLUDE_NAME);
  }
  
  public static String getIncludeFrom(BinaryXmlElement element) {
    return element.getAttribute(XML_ATTRIBUTE_INCLUDE_FROM);
  }
  
  public static String getIncludeInclude(BinaryXmlElement element) {
    return element.getAttribute(XML_ATTRIBUTE_INCLUDE);
  }
  
  public static String getIncludeExclude(BinaryXmlElement element) {
    return element.getAttribute(XML_ATTRIBUTE_EXCLUDE);
  }
  
  public static String getIncludeFilter(BinaryXmlElement element) {
    return element.getAttribute(XML_ATTRIBUTE_INCLUDE_FILTER);
  }
  
  /**
   * The invert flag defaults to false when the element lacks it.
   */
  public static boolean getIncludeFilterInvert(BinaryXmlElement element) {
    return element.getBooleanAttribute(XML_ATTRIBUTE_INCLUDE_INVERT, false);
  }
}
