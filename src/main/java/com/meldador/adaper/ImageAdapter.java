/*
 * Supplies views for a widget that cycles endlessly over a list of Adv items. getCount reports
 * Integer.MAX_VALUE, and getView folds each position back into the list with a modulo, so the
 * entries repeat in order. Each view shows the item's bitmap if it already has one; otherwise it
 * asks AsyncImageLoader to load the image by picture name. A click reports the list index, not the
 * raw position, to the IOnClickView callback given at construction.
 */
package com.meldador.adaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.meldador.R;
import com.meldador.mode.Adv;
import com.meldador.tools.AsyncImageLoader;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {
	private ArrayList<Adv> ids;
	private Context mContext;
	private IOnClickView miOnClickView;
	private int mItem;
	private LayoutInflater mInflater;

	public interface IOnClickView {
		void setOnClickView(int i);
	}

	@SuppressWarnings("deprecation")
	public ImageAdapter(Context context, ArrayList<Adv> mAdvList,
			IOnClickView _miOnClickView) {
		this.mContext = context;
		this.ids = mAdvList;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		miOnClickView = _miOnClickView;
	}

	@Override
	public int getCount() {
		// Effectively unbounded, so scrolling never reaches an end; the real item count is
		// ids.size(), which getView uses.
		return Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		if (view == null) {
			view = mInflater.inflate(R.layout.image_item, null);
		}
		ImageView mImageView = (ImageView) view.findViewById(R.id.imgView);
		// For example, position 7 with 3 ads gives index 1; an empty list throws
		// ArithmeticException here.
		mItem = position % ids.size();
		Bitmap mBitmap = ids.get(mItem).getmBitmap();
		if (mBitmap == null) {
			AsyncImageLoader.getImageLoader().loadBackground(mImageView,
					ids.get(mItem).getPic_name());
		} else {
			mImageView.setBackgroundDrawable(new BitmapDrawable(mBitmap));
		}
		// the item this view shows, not the last one bound
		final int item = mItem;
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				miOnClickView.setOnClickView(item);
			}
		});

		return view;
	}

}
