/*
 * Stand-in for the sliding-menu library's SlidingFragmentActivity, which cannot be had here: a
 * FragmentActivity whose window content is a SlidingMenu holding the activity's content and its
 * behind view.
 */
package com.meldador.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.meldador.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity implements SlidingActivityBase
{
	private SlidingMenu	mSlidingMenu	= null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
		super.setContentView(mSlidingMenu);
	}

	@Override
	public void setContentView(int layoutResID)
	{
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view)
	{
		mSlidingMenu.setContent(view);
	}

	@Override
	public void setBehindContentView(int resId)
	{
		setBehindContentView(getLayoutInflater().inflate(resId, null));
	}

	@Override
	public void setBehindContentView(View view)
	{
		setBehindContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams)
	{
		mSlidingMenu.setMenu(view, layoutParams);
	}

	@Override
	public SlidingMenu getSlidingMenu()
	{
		return mSlidingMenu;
	}

	@Override
	public void toggle()
	{
		mSlidingMenu.toggle();
	}

	@Override
	public void showMenu()
	{
		mSlidingMenu.showMenu();
	}

	@Override
	public void showSecondaryMenu()
	{
		mSlidingMenu.showMenu();
	}

	@Override
	public void showContent()
	{
		mSlidingMenu.showContent();
	}

	@Override
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled)
	{
	}
}
