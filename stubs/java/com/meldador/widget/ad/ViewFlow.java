/*
 * Stand-in for the ViewFlow widget library, which cannot be had here: it shows the adapter's view for
 * the selected position, one at a time. No swipe scrolling.
 */
package com.meldador.widget.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class ViewFlow extends FrameLayout
{
	/** 切换到另一页时的回调 */
	public interface ViewSwitchListener
	{
		void onSwitched(View view, int position);
	}

	private Adapter	mAdapter	= null;

	public ViewFlow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setAdapter(Adapter adapter)
	{
		mAdapter = adapter;
		setSelection(0);
	}

	public void setSelection(int position)
	{
		removeAllViews();
		addView(mAdapter.getView(position, null, this));
	}
}
