/*
 * Adapter shows each Classification of a list as a centered TextView with the item's picture above
 * its name, for a Gallery. The list is kept by reference, and count and items are read straight
 * from it.
 */
package com.meldador.widget.navigation;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.meldador.mode.Classification;

import java.util.ArrayList;

/**
 * 
 * Example extension of BaseAdapter
 * 
 */
public class GalleryAdapter extends BaseAdapter {

	private Context mContext = null;
	private ArrayList<Classification> mClassificationList = null;

	public GalleryAdapter(Context _context,ArrayList<Classification> _ClassificationList) {
		
		mContext = _context;
		mClassificationList = _ClassificationList;
	}

	@Override
	public int getCount() {
		// The list passed to the constructor must be non-null, or this and every other lookup
		// throws NullPointerException.
		return mClassificationList.size();
	}

	@Override
	public Object getItem(int position) {
		return mClassificationList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids are stable only while the list order does not
		// change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Classification mClassification = mClassificationList.get(position);
		TextView txt;
		if (convertView == null) {
			txt = new TextView(mContext);
			txt.setFocusable(false);
			txt.setFocusableInTouchMode(false);
			// The view is laid out by a Gallery, which expects its own LayoutParams type for its
			// children.
			txt.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));	    
			txt.setCompoundDrawablesWithIntrinsicBounds(0, mClassification.getUpPic_id(), 0 , 0);//这个会将图标放到文字上方
			txt.setGravity(Gravity.CENTER);
			txt.setPadding(10, 0, 10, 0);
		} else {
			txt = (TextView) convertView;
		}
		txt.setText(mClassification.getName());//设置按钮文字     
		return txt;
	}
}
