package com.meldador.my_interface;

import android.view.View;

/**
 * Callbacks for a child row, given its group and child indexes.
 */
public interface IOnChildClickListener
{
	/**
	 * 更多事件监听
	 * 
	 * @param groupPosition
	 * @param childPosition
	 */
	public void OnMoreChildClickListener(int groupPosition, int childPosition);

	/**
	 * 内容事件监听
	 * 
	 * @param groupPosition
	 * @param childPosition
	 * @param _view 
	 */
	public void OnContentChildClickListener(int groupPosition, int childPosition, View _view);
}
