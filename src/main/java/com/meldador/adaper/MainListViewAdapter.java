/*
 * Binds a list of MainLogo entries to rows inflated from main_listview_item, one row per entry,
 * showing each entry's name and using its image id as the logo background. Rows are recycled with
 * a view holder. A newly inflated row caches its child views in a LogoHolder stored as the row's
 * tag. A reused convertView gets that holder back from its tag, so findViewById runs only once per
 * row.
 */
package com.meldador.adaper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldador.R;
import com.meldador.mode.MainLogo;

import java.util.ArrayList;

public class MainListViewAdapter extends BaseAdapter {

	private Context mContext = null;
	private ArrayList<MainLogo> mLogoList = null;
	private LayoutInflater mInflater = null;

	public MainListViewAdapter(Context _context, ArrayList<MainLogo> _LogoList) {
		mContext = _context;
		mLogoList = _LogoList;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {

		return mLogoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mLogoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so ids follow list order rather than identifying entries.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LogoHolder mLogoHolder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.main_listview_item, null);
			mLogoHolder = new LogoHolder();
			mLogoHolder.tv_name = (TextView) convertView
					.findViewById(R.id.tv_name);
			mLogoHolder.tv_content = (TextView) convertView
					.findViewById(R.id.tv_content);
			mLogoHolder.iv_logo = (ImageView) convertView
					.findViewById(R.id.iv_logo);
			convertView.setTag(mLogoHolder);
		} else {
			// Relies on every recycled row having been inflated by this method, which always sets
			// a LogoHolder tag.
			mLogoHolder = (LogoHolder) convertView.getTag();
		}

		mLogoHolder.tv_name.setText(mLogoList.get(position).getName());
		mLogoHolder.iv_logo.setBackgroundResource(mLogoList.get(position)
				.getImg_id());
		return convertView;
	}

	/**
	 * Holds the child views of one row and lives as long as that row's view.
	 */
	class LogoHolder {
		TextView tv_name = null;
		TextView tv_content = null;
		ImageView iv_logo = null;
	}

}
