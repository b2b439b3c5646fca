/*
 * One callback receiving the int position of a clicked item.
 */
package com.drabevan.say.ui.interfaces;

public interface SayUICountryCodeInterface {
	public void onItemClick(int position);
}
