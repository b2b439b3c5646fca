/*
 * Pairs a menu item identifier with a target string, and can hold a MenuItem whose "order"
 * property supplies a sort position.
 */
package com.dorvovik.content;

public class TargetedMenuItem{
	private MenuItem itemObject = null;

	public String itemId;
	public String itemTarget;
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	public void setItemTarget(String itemTarget) {
		this.itemTarget = itemTarget;
	}
	
	public TargetedMenuItem(){
		itemId = null;
		itemTarget = null;
	}
	public TargetedMenuItem(String itemId, String itemTarget){
		this.itemId = itemId;
		this.itemTarget = itemTarget;
	}
	
	public String getItemId() {
		return itemId;
	}
	public String getItemTarget() {
		return itemTarget;
	}
	
	/**
	 * Gives 0 until setMenuItem has supplied an object; after that it delegates to the item's
	 * "order" property, passing 0 as the fallback.
	 */
	public int getOrder(){
		if(itemObject==null)
			return 0;
		return itemObject.getPropertyInt("order", 0);
	}
	public void setMenuItem(MenuItem itemObject){
		this.itemObject = itemObject;
	}
}
