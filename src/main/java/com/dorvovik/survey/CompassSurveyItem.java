/*
 * Represents one node of a survey's item tree built from binary XML: either a folder with child
 * nodes or a leaf item. parseFolder walks the element recursively, wraps folder and item
 * sub-elements, and links each child back through parentFolder; other sub-elements are skipped.
 * Lookups search the tree depth first by id or by alias. The loop getters read the element's
 * attributes and resolve non-numeric loop counts through the SurveyInstance's expression
 * evaluator.
 */
package com.dorvovik.survey;

import com.dorvovik.bxml.BinaryXmlElement;

import java.util.ArrayList;

public class CompassSurveyItem {
	public String itemId;
	public String alias;
	public CompassSurveyObject surveyObject;
	/**
	 * Null marks a leaf. parseFolder always sets an array, even an empty one, so any parsed folder
	 * counts as a folder through isFolder.
	 */
	public CompassSurveyItem[] subItems=null;
	public CompassSurveyItem parentFolder;
	BinaryXmlElement xmlElement;
	public CompassSurveyItem() {
		xmlElement=new BinaryXmlElement();
	}
	public CompassSurveyItem(BinaryXmlElement xmlElement,CompassSurveyObject surveyObject) {
		this.xmlElement=xmlElement;
		this.itemId=xmlElement.getAttribute("id");
		this.alias=xmlElement.getAttribute("alias");
		this.surveyObject=surveyObject;
		
	}
	/**
	 * Sub-elements are kept in document order, so getSubItem indexes and the first and last item
	 * checks follow the XML order.
	 */
	public static CompassSurveyItem parseFolder(BinaryXmlElement xmlElement,CompassSurveyObject surveyObject) {
		CompassSurveyItem csi=new CompassSurveyItem(xmlElement, surveyObject);
		ArrayList<CompassSurveyItem> subItems=new ArrayList<CompassSurveyItem>();
		for (int i = 0; i < xmlElement.getSubElementCount();i++) {
			BinaryXmlElement subElement=xmlElement.getSubElement(i);
			String elementName=subElement.getName();
			if (elementName.equals("folder")) {
				CompassSurveyItem ifolder=parseFolder(subElement,surveyObject);
				ifolder.parentFolder=csi;
				subItems.add(ifolder);
			}
			if (elementName.equals("item")) {
				CompassSurveyItem item=new CompassSurveyItem(subElement,surveyObject);
				item.parentFolder=csi;
				subItems.add(item);
			}
		}
		csi.subItems=subItems.toArray(new CompassSurveyItem[subItems.size()]);
		return csi;
	}
	public int getSubItemCount() {
		if (subItems!=null) {
			return subItems.length;
		}
		return 0;
	}
	public CompassSurveyItem getSubItem(int index) {
		if (subItems==null) return null;
		return subItems[index];
	}

	public int indexOf(CompassSurveyItem item) {
		if (subItems==null) return -1;
		for (int i=0;i<subItems.length;i++) {
			if (subItems[i]==item) return i;
		}
		return -1;
	}
	public boolean isFirstItemInFolder() {
		if (parentFolder==null) return false;
		return parentFolder.getSubItem(0)==this;
	}
	public boolean isLastItemInFolder() {
		if (parentFolder==null) return false;
		return parentFolder.getSubItem(parentFolder.subItems.length-1)==this;
	}
	/**
	 * Depth-first search that compares only leaf ids, so folder ids are never matched. The first
	 * match in document order is returned.
	 */
	public CompassSurveyItem findQuestion(String id) {
		
		for (CompassSurveyItem csi:subItems) {
			if (csi.isFolder()) {
				csi=csi.findQuestion(id);
				if (csi!=null) {
					return csi;
				}
			}
			else {
				if (csi.itemId.equals(id)) {
					return csi;
				}
			}
		}
		return null;
	}

	/**
	 * The match is case-insensitive. A folder's own alias is checked before its children are
	 * searched, so folders can be found by alias too.
	 */
	public CompassSurveyItem findByAlias(String alias) {
		
		for (CompassSurveyItem csi:subItems) {
			if (csi.alias!=null && csi.alias.equalsIgnoreCase(alias)) {
				return csi;
			}
			if (csi.isFolder()) {
				csi=csi.findByAlias(alias);
				if (csi!=null) {
					return csi;
				}
			}

		}
		return null;
	}

	/**
	 * A leading # means an id, so "#q5" looks up "q5". If that throws or finds nothing, the full
	 * reference, # included, is then tried as an alias.
	 */
	public CompassSurveyItem findQuestionByReference(String questionReference) {
		
		if (questionReference.startsWith("#")) {
			try {
				return findQuestion(questionReference.substring(1));
			}
			catch (Exception e){ }
		}
		CompassSurveyItem csi=findByAlias(questionReference);
		if (csi!=null) return csi;
		return null;
	}
	public String getCondition() {
		
		return xmlElement.getAttribute("condition");
	}
	public String getOrder() {
		
		return xmlElement.getAttribute("order");
	}
	public String getInvokeTargetAttribute() {
		
		return xmlElement.getAttribute("target");
	}

	public boolean isPartOfLoop(SurveyInstance si) {
		if (this.parentFolder!=null) {
			return this.parentFolder.isLoopingFolder(si);
		}
		return false;
	}
	/**
	 * A folder loops if pipe_from names an existing item, if loop_while is non-empty, or if loop
	 * is a positive integer, either literally or after resolving through the expression evaluator.
	 */
	public boolean isLoopingFolder(SurveyInstance si) {
		
		String condition=getPipeFrom(si);
		if (condition!=null) return true;
		
		condition=getLoopWhileCondition();
		if (condition!=null) return true;
		
		condition=xmlElement.getAttribute("loop");
		if (condition!=null && condition.length()>0) {
			if (isPositiveInteger(condition)) {
				return true;
			} else {
				condition=si.getExpressionEvaluator().resolveFunctionOrReactorVariable(condition);
				if (condition!=null && isPositiveInteger(condition)) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Zero, negative numbers and non-numeric strings all give false.
	 */
	public boolean isPositiveInteger(String s) {
		try {
			int l=Integer.parseInt(s);
			if (l>0) return true;
			else {
				return false;
			}
		}
		catch (NumberFormatException e) {
			return false;
		}
	}
	/**
	 * Returns the reference only when it resolves to an item in the survey instance. Otherwise it
	 * returns null, as it does for a missing attribute.
	 */
	public String getPipeFrom(SurveyInstance si) {
		String ref=xmlElement.getAttribute("pipe_from");
		if (ref!=null && ref.length()>0) {
			CompassSurveyItem csi=si.getItemByReference(ref);
			if (csi!=null) {
				return ref;
			}
		}
		return null;

	}
	/**
	 * Splits a comma list and trims each entry, so " a, b" gives ["a", "b"]. A missing or empty
	 * attribute gives an empty array, never null.
	 */
	public String[] getPipeExclude() {
		String value=xmlElement.getAttribute("pipe_exclude",null);
		if (value==null || value.length()==0) return new String[0];
		String[] arr=value.split(",");
		for (int i=0;i<arr.length;i++) {
			arr[i]=arr[i].trim();
		}
		return arr;
	}
	public String getLoopWhileCondition() {
		
		String condition=xmlElement.getAttribute("loop_while");
		if (condition!=null && condition.length()>0) {
			return condition;
		}
		return null;
	}
	public String getLoopStart() {
		
		String condition=xmlElement.getAttribute("loop_start");
		if (condition!=null && condition.length()>0) {
			return condition;
		}
		return null;
	}
	/**
	 * Mirrors the loop check in isLoopingFolder. "3" gives 3, and any other non-empty value is
	 * resolved through the evaluator and used only if it becomes a positive integer. Everything
	 * else gives 0.
	 */
	public int getNumberOfLoops(SurveyInstance si) {
		
		String condition=xmlElement.getAttribute("loop");
		if (condition==null) return 0;
		if (isPositiveInteger(condition)) {
			return Integer.parseInt(condition);
		} else if (condition.length()>0) {
			condition=si.getExpressionEvaluator().resolveFunctionOrReactorVariable(condition);
			if (condition!=null && isPositiveInteger(condition)) {
				return Integer.parseInt(condition);
			}
		}
		return 0;
	}
	public String getFolderId() {
		return itemId;
	}
	public boolean isFolder() {
		return subItems!=null;
	}
	public void setAlias(String alias) {
		this.alias=alias;
	}
	public void setItemId(String itemId) {
		this.itemId=itemId;
	}
}
