/*
 * Stand-in for the sliding-menu library's SlidingMenu, which cannot be had here: a frame that holds
 * the content view and, over it, the behind (menu) view, which it shows, hides and toggles. No
 * sliding animation or touch dragging.
 */
package com.meldador.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout
{
	private View	mContent	= null;
	private View	mMenu		= null;

	public SlidingMenu(Context context)
	{
		super(context);
	}

	public void setContent(View view)
	{
		if (mContent != null)
		{
			removeView(mContent);
		}
		mContent = view;
		addView(view, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view, ViewGroup.LayoutParams params)
	{
		if (mMenu != null)
		{
			removeView(mMenu);
		}
		mMenu = view;
		mMenu.setVisibility(View.GONE);
		addView(view, params);
	}

	public boolean isMenuShowing()
	{
		return mMenu != null && mMenu.getVisibility() == View.VISIBLE;
	}

	public void showMenu()
	{
		if (mMenu != null)
		{
			mMenu.setVisibility(View.VISIBLE);
			mMenu.bringToFront();
		}
	}

	public void showContent()
	{
		if (mMenu != null)
		{
			mMenu.setVisibility(View.GONE);
		}
	}

	public void toggle()
	{
		if (isMenuShowing())
		{
			showContent();
		}
		else
		{
			showMenu();
		}
	}
}
