/*
 * Lets a content object's menu items be set and read as one array.
 */
package com.dorvovik.content;

public interface ChoiceIncludible
{
	public void setItems(MenuItem[] items);

	public MenuItem[] getItems();
}
