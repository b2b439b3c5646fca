/*
 * Holds one grid row's display name and id, fixed by the constructor, plus a deny clause, an if
 * clause and a header flag that stay null or false until set through their setters; there is no
 * logic beyond storing them.
 */
package com.dorvovik.ui.controller.grid;

/**
 * Question grid row meta data
 */

public class GridRow {
	private String name;
	private String id;
	private String denyClause;
	private String ifClause;
	private boolean isHeader;
	
	public GridRow(String text, String rowId) {
		name = text;
		this.id = rowId;
	}

	public String getDenyClause() {
		return denyClause;
	}

	public String getId() {
		return id;
	}

	public String getIf_clause() {
		return ifClause;
	}

	public String getName() {
		return name;
	}

	public boolean isHeader() {
		return isHeader;
	}

	public void setAsHeader(boolean isHeader) 	{
		this.isHeader = isHeader;
	}

	public void setDenyClause(String denyClause) {
		this.denyClause = denyClause;
	}

	public void setIfClause(String ifClause) {
		this.ifClause = ifClause;
	}
	
}
