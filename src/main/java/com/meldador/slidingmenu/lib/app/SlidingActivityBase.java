package com.meldador.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup;

import com.meldador.slidingmenu.lib.SlidingMenu;

/**
 * Contract for an activity that hosts a SlidingMenu. The behind view is the menu that shows when
 * the content slides aside.
 */
public interface SlidingActivityBase {
	
	/**
	 * Sets the behind view.
	 *
	 * @param resId the new behind view
	 */
	public void setBehindContentView(int resId);
	
	/**
	 * Sets the behind view.
	 *
	 * @param view the behind view
	 */
	public void setBehindContentView(View view);
	
	/**
	 * Sets the behind view.
	 *
	 * @param view the behind view
	 * @param layoutParams the new layout parameters for the behind view
	 */
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);
	
	/**
	 * Gets the sliding menu.
	 *
	 * @return the sliding menu
	 */
	public SlidingMenu getSlidingMenu();
	
	/**
	 * Toggle the SlidingMenu. If it is open, it will be closed, and vice versa.
	 */
	public void toggle();
	
	/**
	 * Open the SlidingMenu and show the menu view.
	 */
	public void showMenu();
	
	/**
	 * Open the SlidingMenu and show the secondary menu view.
	 */
	public void showSecondaryMenu();
	
	/**
	 * Close the SlidingMenu and show the content view.
	 */
	public void showContent();
	
	/**
	 * Controls whether the ActionBar slides along with the above view.
	 * 
	 * @param slidingActionBarEnabled true if you wish the ActionBar to slide along, false otherwise.
	 */
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled);
}
