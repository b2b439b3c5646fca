/*
 * Expands "include" choices: a choice carrying an include-from property is replaced by copies of
 * the choices of another question's content object, narrowed by include-only and include-exclude
 * lists and optionally given a condition on that question's answer. recurseIncludes walks the
 * survey item tree, and processInclude resolves each question's content object and hands it to
 * includeChoices. includeChoices calls processInclude on the referenced question first, so nested
 * includes are expanded before they are copied. includeStack holds the targets being expanded, to
 * detect cycles, and includeState records which items are finished. Grid questions take a separate
 * path over their rows and columns elements, filtering against the referenced question's last
 * recorded answer.
 */
package com.dorvovik.survey;

import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.content.ChoiceIncludible;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.GridChoiceItem;
import com.dorvovik.content.GridQuestion;
import com.dorvovik.content.MenuItem;
import com.dorvovik.net.AnswerPacket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class IncludeProcessor {
	
	public final static int STATE_NONE = 0;
	public final static int STATE_DONE = 2;
	public final static int STATE_FAILED = -1;
	
	public static final String PROPERTY_INCLUDE_FROM = "include-from";
	public static final String PROPERTY_INCLUDE_ONLY = "include-only";
	public static final String PROPERTY_INCLUDE_EXCLUDE = "include-exclude";
	public static final String PROPERTY_INCLUDE_FILTER = "include-filter";
	public static final String PROPERTY_INCLUDE_FILTER_INVERT = "include-filter-invert";
	public static final String PROPERTY_HAS_INCLUDE = "has-include";
	
	public static final String FILTER_AND = "and";
	public static final String FILTER_OR = "or";
	public static final String FILTER_NONE = "false";
	
	public static final String FILTER_REPLACE = "replace";

	private SurveyInstance si;
	
	/**
	 * Item id to state; processInclude skips any item whose state is not STATE_NONE, done or
	 * failed alike.
	 */
	private Map<String, Integer> includeState = new HashMap<String, Integer>();
	/**
	 * Invoke targets whose choices are currently being expanded, innermost on top; meeting one
	 * again here means the includes form a cycle.
	 */
	private Stack<String> includeStack = new Stack<String>();
	
	public IncludeProcessor(SurveyInstance si) {
		this.si = si;
	}
	
	public void recurseIncludes() {
		recurseIncludes(si.surveyObject.surveyItemsRoot);
	}
	
	
	/**
	 * Folders descend into subItems in order; leaves are expanded via processInclude.
	 */
	public void recurseIncludes(CompassSurveyItem item)
	{
		if (item.isFolder()) {
			Console.println("INC recurse F ");
			for( CompassSurveyItem subItem : item.subItems ) {
				recurseIncludes(subItem);
			}
		} else {
			Console.println("INC recurse I "+item.itemId);
			processInclude(item);
		}
	}
	
	public void processInclude(CompassSurveyItem item)
	{
		if (getState(item.itemId) != 0) {
			return;
		}
		// a detected dependency cycle marks the item as failed, every other exit as done
		int newState = STATE_DONE;
		// The finally block records the state on every exit, including the early returns for items
		// with no target or a non-includible object, so those are not looked up again.
		try {
			String invokeTarget = si.getInvokeTarget(item);
			if (invokeTarget == null) {
				return;
			}
			ContentObject o = si.reactorSection.getObject(invokeTarget);
			if (o == null) {
				return;
			}
			if (!(o instanceof ChoiceIncludible) ) {
				return;
			}
			// Example: A includes from B and B includes from A. Expanding A pushes A, then B; B's
			// include revisits A, finds it on the stack, marks it failed and returns without
			// expanding it again.
			if (includeStack.contains(invokeTarget)) {
				Console.w("dependency cycle detected, bailing out of "+invokeTarget);
				StringBuilder sb = new StringBuilder();
				for (String key : includeStack) {
					sb.append( key );
					sb.append( " " );
				}
				Console.w("stack: '"+sb+"'");
				
				newState = STATE_FAILED;
				return;
			}
			
			// Pushed before includeChoices so the nested processInclude calls it triggers can see
			// this target on the stack.
			includeStack.push(invokeTarget);
			
			includeChoices(o);

			// Nested calls are expected to pop exactly what they push; a mismatch is only logged
			// and the top is still popped.
			String top = includeStack.peek();
			if( !top.equals(invokeTarget)) {
				Console.w( "top of stack mismatch, got '"+top+"' expected '"+invokeTarget+"'" );
			}
			
			includeStack.pop();
			
		} finally {
			setState(item.itemId, newState);
		}
		
	}

	/**
	 * Builds a new menu in order: items that are not includes, or whose include fails, stay as
	 * they are; each successful include item is replaced at its position by the included list, and
	 * an empty list removes it. The menu and the has-include flag change only when at least one
	 * include succeeded.
	 */
	public void includeChoices(ContentObject o) {
		
		if (!(o instanceof ChoiceIncludible) ) {
			return;
		}
		ChoiceIncludible oc = (ChoiceIncludible)o;
		MenuItem[] menu = oc.getItems();
		
		List<MenuItem> newMenu = new ArrayList<MenuItem>();
		boolean modifySb = false;
		for (MenuItem item : menu) {
			List<MenuItem> subMenu = includeProcessMenuItem(item,o);
			if( subMenu == null ) {
				newMenu.add(item);
			} else {
				for(MenuItem sub : subMenu) {
					newMenu.add(sub);
				}
				modifySb = true;
			}
		}
		if (modifySb) {
			o.setProperty(PROPERTY_HAS_INCLUDE, "true");
			oc.setItems(newMenu.toArray(new MenuItem[newMenu.size()]));
		}
		
		
	}

	/**
	 * Returns null when mi has no include-from or its source cannot be resolved, so the caller
	 * keeps mi; otherwise it returns the copied choices, possibly none.
	 */
	public List<MenuItem> includeProcessMenuItem(MenuItem mi, ContentObject sb) {
		
		String includeFrom = mi.getProperty(PROPERTY_INCLUDE_FROM);
		
		if (includeFrom == null || includeFrom.length() == 0) {
			return null;
		}
		CompassSurveyItem refItem = si.surveyObject.surveyItemsRoot.findQuestion(includeFrom);
		if (refItem == null) {
			Console.w("cannot include from nonexistent item " + includeFrom);
			return null;
		}
		// Expands the referenced question's own includes first, so the copied choices already
		// contain its included items.
		processInclude(refItem);
		
		String objectId = si.getInvokeTarget(refItem);
		ContentObject o = si.reactorSection.getObject(objectId);
		if( o == null ) {
			Console.w("cannot include from item "+refItem+" nonexistent contentobject "+objectId);
			return null;
		}
		
		// Copies the source's anchor and single_choice lists onto the including object, prefixed
		// with the referenced item id, so the copied choices keep those roles under their new ids.
		// This happens before the type check further down.
		inheritListProperty(sb, o, "anchor",refItem.itemId);
		inheritListProperty(sb, o, "single_choice",refItem.itemId);

		String includeOnly = mi.getProperty(PROPERTY_INCLUDE_ONLY);
		String includeExclude = mi.getPropertyString(PROPERTY_INCLUDE_EXCLUDE, "");
		String includeFilter = mi.getPropertyString(PROPERTY_INCLUDE_FILTER,FILTER_NONE);
		boolean invertFilter = mi.getBooleanProperty(PROPERTY_INCLUDE_FILTER_INVERT, false);
		// include-filter defaults to "false", which disables filtering; "and" and "or" combine
		// with an existing condition, and any other non-empty value replaces it.
		boolean do_filter = includeFilter.length() > 0 && !includeFilter.equals("false");
		String [] includeOnly2; 
		if (includeOnly == null) {
			includeOnly2 = new String[] {};
		} else {
			includeOnly2 = includeOnly.split(",");
		}
		boolean includeall = (includeOnly2.length == 0);
		
		String [] includeExclude2;
		
		if (includeExclude == null) {
			includeExclude2 = new String[] {};
		} else {
			includeExclude2 = includeExclude.split(",");
		}
		
		
		List<MenuItem> rv = new ArrayList<MenuItem>();
		if(!(o instanceof ChoiceIncludible)) {
			Console.w("cannot include from contentobject "+objectId+" incompatible type");
			return null;
		} 
		ChoiceIncludible src = (ChoiceIncludible)o;
		MenuItem [] m = src.getItems();
		for (MenuItem mi2 : m) {
			MenuItem na = new MenuItem(mi2);
			String itemObjectId = mi2.objectId;
			// Exclusion wins over include-only; both lists are matched against the source choice's
			// own, unprefixed objectId.
			if (!arraySearch(includeExclude2, itemObjectId)) {
				if (includeall || arraySearch(includeOnly2, itemObjectId)) {
					// Ids without ":" get the referenced item id as prefix, e.g. item q5 and
					// choice 2 give q5:2, with 2 kept as original-id. An alias "yes" becomes
					// "<item alias>:yes", or "q5:yes" when the item has no alias. Ids already
					// containing ":" are kept as they are.
					if (!itemObjectId.contains(":")) {
						na.objectId = refItem.itemId + ":" + itemObjectId;
						na.setProperty("original-id", itemObjectId);
						String alias = na.getProperty("alias");
						if (alias != null) {
							na.setProperty("original-alias", alias);
							String newAlias;
							if( refItem.alias != null && refItem.alias.length() > 0) {
								newAlias = refItem.alias+ ":"+ alias;
							} else {
								newAlias = refItem.itemId+ ":"+ alias;
							}
							na.setProperty("alias", newAlias);
						}
						
					}
					if( do_filter ) {
						Console.w("do_filter");
						// Example: referenced alias fruit, choice 2, not inverted gives
						// "answer(fruit) == 2"; with an old condition x and filter "and" this
						// becomes "(x) && answer(fruit) == 2".
						String dep_cond = "answer("+refItem.alias+") "+(invertFilter?"!= ":"== ")+mi2.objectId;
						String old_cond = na.getProperty("condition");
						if (old_cond != null) {
							Console.w("old cond: "+old_cond);
							if (FILTER_AND.equals(includeFilter)) {
								dep_cond = "("+old_cond+") && "+dep_cond;
							} else if (FILTER_OR.equals(includeFilter)) {
								dep_cond = "("+old_cond+") || "+dep_cond;
							}
						}
						Console.w("new cond: "+dep_cond);
						na.setProperty("condition", dep_cond);
						
					}

					rv.add(na);
				}
			}
		}
		
		
		return rv;
	}
	
	/**
	 * Appends the source's list to the destination's. Example: source anchor "1,q3:2", reference
	 * q7 and destination anchor "5" give "5,q7:1,q3:2".
	 */
	public static void inheritListProperty(ContentObject dst, ContentObject src, String listName, String referenceItem) {

		String list = src.getProperty(listName);
		
		if (list == null || list.length() == 0) {
			return;
		}
		
		String [] listE = list.split(",");
		
		listE = canonicalizeArray(listE, referenceItem);
		
		String ce = join(listE,",");
		
		String destList = dst.getProperty(listName);
		
		if( destList != null ) {
			ce = destList + "," + ce;
		}
		
		dst.setProperty(listName, ce);
		
	}
	
	/**
	 * Prefixes each entry that has no ":" with item and a colon; entries already qualified pass
	 * through unchanged.
	 */
	public static String[] canonicalizeArray(String [] es, String item) {
		
		String [] rv = new String[es.length];
		
		for (int i = 0; i < rv.length; i++) {
			String e = es[i];
			
			if (!e.contains(":")) {
				e = item + ":" + e;
			}
			
			rv[i] = e;
			
		}
		
		return rv;
	}
	
	/**
	 * Linear, exact and case-sensitive comparison.
	 */
	public static boolean arraySearch(String [] as, String key) {
		
		for (String a : as) {
			if (a.equals(key)) {
				return true;
			}
		}
		
		return false;
	}
	
	private void setState(String itemId, int newState) {
		includeState.put(itemId, newState);
	}
	
	private int getState(String itemId) {
		if( includeState.containsKey(itemId)) {
			return includeState.get(itemId);
		} else {
			return STATE_NONE;
		}
	}
	
	/**
	 * The delimiter goes only between elements; an empty collection yields "".
	 */
	public static String join(Collection<?> s, String delimiter) {
	    StringBuilder builder = new StringBuilder();
	    Iterator<?> iter = s.iterator();
	    while (iter.hasNext()) {
	        builder.append(iter.next());
	        if (!iter.hasNext()) {
	          break;                  
	        }
	        builder.append(delimiter);
	    }
	    return builder.toString();
	}
	
	public static String join(String []  s, String delimiter) {
		
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < s.length; i++) {
			sb.append(s[i]);
			if (i < (s.length - 1)) {
				sb.append(delimiter);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Rows are rebuilt first, then columns.
	 */
	public void processGridQuestionIncludes(GridQuestion question) {
		processGridQuestionIncludes(question, "rows");
		processGridQuestionIncludes(question, "columns");
	}
	
	/**
	 * Walks the sub-elements in order, appending plain choices and expanding include elements at
	 * their position, so the original order is kept. The collected list then replaces the row or
	 * column items.
	 */
	public void processGridQuestionIncludes(GridQuestion question, String type) {
		
		BinaryXmlElement items = question.xmlElement.getSubElement(type);
		
		ArrayList<GridChoiceItem> el = new ArrayList<GridChoiceItem>();
		
		for (int i = 0; i < items.getSubElementCount(); i++) {
			if (GridChoiceItem.isChoiceElement(items.getSubElement(i))) {
				GridChoiceItem ci = new GridChoiceItem(items.getSubElement(i));
				el.add(ci);
			}
			if (GridChoiceItem.isIncludeElement(items.getSubElement(i))) {
				processGridQuestionInclude(question, el, items.getSubElement(i));
			}
		}
		
		GridChoiceItem [] ne = el.toArray(new GridChoiceItem[el.size()]);
		
		if (type.equals("rows")) {
			question.setRowItems(ne);
		}
		if (type.equals("columns")) {
			question.setColumnItems(ne);
		}
		
	}
	
	/**
	 * Unlike the menu path, this does not call processInclude on the referenced item, so its
	 * choices are copied as currently stored. Filtering uses the referenced question's last
	 * recorded answer instead of adding a condition.
	 */
	private void processGridQuestionInclude(GridQuestion question, ArrayList<GridChoiceItem> el, BinaryXmlElement include) {
		String includeFrom = si.resolveItemReference(GridChoiceItem.getIncludeFrom(include));
		if (includeFrom == null || includeFrom.length() == 0) {
			return;
		}
		CompassSurveyItem refItem = si.surveyObject.surveyItemsRoot.findQuestion(includeFrom);
		if (refItem == null) {
			Console.w("cannot include from nonexistent item " + includeFrom);
			return;
		}
		
		
		String includeFilter = GridChoiceItem.getIncludeFilter(include);
		// Only the exact value "true" enables filtering here.
		boolean do_filter = includeFilter != null && includeFilter.equals("true");
		SurveyInstance.QuestionInstance filterQi = null;
		AnswerPacket filterAnswer = null;
		if (do_filter) {
			filterQi = si.getLastQuestionInstance(includeFrom);
			if (filterQi != null) {
				filterAnswer = filterQi.getMainAnswer();
				// A reset answer counts as no answer, so checkFilter fails every choice and,
				// unless inverted, all of them are dropped.
				if (SurveyInstance.isResetAnswerPacket(filterAnswer)) {
					filterAnswer = null;
				}
			}
		}
		
		String objectId = si.getInvokeTarget(refItem);
		ContentObject o = si.reactorSection.getObject(objectId);
		if( o == null ) {
			Console.w("cannot include from item "+refItem+" nonexistent contentobject "+objectId);
			return;
		}
		
		String [] anchors = getPropertiesToInherit(question, o, "anchor",refItem.itemId);
		String [] singleChoices = getPropertiesToInherit(question, o, "single_choice",refItem.itemId);

		String includeOnly = GridChoiceItem.getIncludeInclude(include);
		boolean invertFilter = GridChoiceItem.getIncludeFilterInvert(include);
		boolean do_filterx = do_filter;
		String [] includeOnly2; 
		if (includeOnly == null) {
			includeOnly2 = new String[] {};
		} else {
			// Entries are resolved against the filter question only when filtering is on and that
			// question has an instance; otherwise they are used untrimmed.
			includeOnly2 = normalizeInContext(includeOnly.split(","),filterQi);
		}
		// "*" also selects every choice; an empty array arises only when include-only is absent.
		boolean includeall = (includeOnly2.length == 0 || includeOnly.equals("*"));
		
		
		String includeExclude = GridChoiceItem.getIncludeExclude(include);
		
		String [] includeExclude2;
		
		if (includeExclude == null) {
			includeExclude2 = new String[] {};
		} else {
			includeExclude2 = normalizeInContext(includeExclude.split(","),filterQi);
		}
		
		
		
		
		if(!(o instanceof ChoiceIncludible)) {
			Console.w("cannot include from contentobject "+objectId+" incompatible type");
			return;
		} 
		ChoiceIncludible src = (ChoiceIncludible)o;
		MenuItem [] m = src.getItems();
		for (MenuItem mi2 : m) {
			String itemObjectId = mi2.objectId;
			boolean dropItem = false;
			if (!arraySearch(includeExclude2, itemObjectId)) {
				if (includeall || arraySearch(includeOnly2, itemObjectId)) {
					if (do_filterx) {
						boolean filterPass = checkFilter(filterAnswer, itemObjectId);
						if (invertFilter) {
							filterPass = !filterPass;
						}
						if (!filterPass) {
							dropItem = true;
						}
					}
					if (!dropItem) {
						MenuItem na = new MenuItem(mi2);
						if (!itemObjectId.contains(":")) {
							na.objectId = refItem.itemId + ":" + itemObjectId;
							na.setProperty("original-id", itemObjectId);
							String alias = na.getProperty("alias");
							if (alias != null) {
								na.setProperty("original-alias", alias);
								String newAlias;
								if( refItem.alias != null && refItem.alias.length() > 0) {
									newAlias = refItem.alias+ ":"+ alias;
								} else {
									newAlias = refItem.itemId+ ":"+ alias;
								}
								na.setProperty("alias", newAlias);
							}
							
						}
						// Anchor and single-choice flags are looked up by the prefixed id,
						// matching the canonicalized lists.
						el.add(new GridChoiceItem(na, arraySearch(anchors, na.objectId),
								arraySearch(singleChoices, na.objectId)));
					}
				}
			}
		}
	}
	
	/**
	 * Passes only when the answer's selected ids contain the choice's unprefixed id; no answer
	 * always fails.
	 */
	private boolean checkFilter(AnswerPacket answerPacket, String itemObjectId) {
		if (answerPacket == null) {
			return false;
		}
		return arraySearch(answerPacket.getSelectedStringAnswerIds(), itemObjectId);
		
	
	}
	

	/**
	 * Entries without ":" are trimmed and kept. "alias:value" entries whose alias names the filter
	 * question become the bare value, e.g. "color:red" becomes "red"; other resolvable aliases
	 * become "itemId:value", and entries with an unresolvable alias are dropped.
	 */
	public String [] normalizeInContext(String [] filterOnly2, SurveyInstance.QuestionInstance filterQi) {

		if (filterQi == null) {
			return filterOnly2;
		}
		
		List<String> rv = new ArrayList<String>();
		
		for (String f : filterOnly2) {
			if (f.indexOf(':') == -1) {
				rv.add(f.trim());
				continue;
			} else {
				String [] b = f.split(":",2);
				
				if (b.length != 2) {
					continue;
				}
				
				String alias = b[0].trim();
				
				String value = b[1].trim();
				
				CompassSurveyItem qcs = si.surveyObject.surveyItemsRoot.findQuestionByReference(alias);
				
				if (qcs == null) {
					continue;
				}
				if (qcs.itemId.equals(filterQi.itemId)) {
					rv.add(value);
				} else {
					rv.add(qcs.itemId+":"+value);
				}
				
			}
		}
		
		
		return rv.toArray(new String[rv.size()]);
	}

	/**
	 * Same canonicalized list as inheritListProperty builds, but returned instead of written into
	 * a property; an absent or empty list yields the shared empty array.
	 */
	public String[] getPropertiesToInherit(GridQuestion question,
			ContentObject o, String listName, String referenceItem) {

		String list = o.getProperty(listName);
		
		if (list == null || list.length() == 0) {
			return ReactorController.EMPTY_STRING_ARRAY;
		}
		
		String [] listE = list.split(",");
		
		listE = canonicalizeArray(listE, referenceItem);
		
		return listE;
	}
	
}
