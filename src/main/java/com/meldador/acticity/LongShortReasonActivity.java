/*
 * Lists long/short reason articles as an expandable list whose groups come from one server call
 * and whose children can be extended a page at a time. getXYZLData and getMart each open a
 * progress dialog, run their request on a new thread and post results to mHandler, which applies
 * the data, sets a new adapter and cancels the dialog on the main thread. ExpandableAdapter draws
 * each group and its articles and puts a "more" row under a group's last child; tapping it reaches
 * OnMoreChildClickListener, which works out the next page and calls getMart. Tapping an article
 * marks it clicked and opens LongShortReasonContentActivity with its image URL and id.
 */
package com.meldador.acticity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldador.R;
import com.meldador.datacenter.HttpManager;
import com.meldador.datacenter.IDataCenter;
import com.meldador.mode.User;
import com.meldador.mode.XYZL_Item;
import com.meldador.my_interface.IOnChildClickListener;
import com.meldador.tools.AsyncImageLoader;
import com.meldador.tools.DateUtils;
import com.meldador.weibo.SharedPreferencesManage;
import com.meldador.widget.progressbar_dialog.ProgressBarDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:多空原因
 */
public class LongShortReasonActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Category id used for the group-list request, both on create and on refresh.
	 */
	private static final int CID = 31;

	/** 数据加载成功 */
	private static final int DATA_SUCC = 1;

	/** 数据加载失败 */
	private static final int DATA_FAIL = 2;

	/** 更多数据加载成功 */
	private static final int UPDATA_CUSS = 3;

	/** 更多数据加载失败 */
	private static final int UPDATA_FAIL = 4;

	/** 连接错误 */
	private static final int MSG_CONNECT_ERROR = 5;

	private Button btn_back = null;

	private Button btn_refresh = null;

	private Button btn_foot_home = null;

	private Button btn_foot_personal = null;

	private Button btn_foot_more = null;

	private ExpandableListView elv_content = null;

	private Context mContext = null;

	/**
	 * Replaced whole by a DATA_SUCC message and extended in place by UPDATA_CUSS, both inside
	 * mHandler on the main thread; each adapter reads this same list.
	 */
	private ArrayList<XYZL_Item> XYZLItemList = new ArrayList<XYZL_Item>();

	private ProgressBarDialog mBarDialog = null;

	private IOnChildClickListener mIOnChildClickListener = null;

	private int tempgroupPosition = -1;

	/**
	 * Group whose "more" row was tapped last; mHandler re-expands it and scrolls inside it after a
	 * more-data answer.
	 */
	private int upDataGroupPosition = 0;

	/**
	 * Child whose "more" row was tapped, that is, the group's last child at the time of the tap.
	 */
	private int upDataChildPosition = 0;

	private User mUser = null;

	/**
	 * Page of the latest request: 1 for the group list, or the page computed for a more-data call,
	 * which UPDATA_CUSS uses to scroll to the first new child.
	 */
	private int page = 1;

	/**
	 * Page size of the group-list request only; more-data calls pass a fixed 4, which the page
	 * arithmetic also assumes.
	 */
	private int limit = 4;

	private Intent mIntent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.long_short_reason);

		mUser = MainActivity.mUser;
		mContext = this;

		initControls();
		// Built before any adapter exists; every adapter receives this listener, and the first one
		// is only made when DATA_SUCC arrives after the request below.
		mIOnChildClickListener = new IOnChildClickListener() {

			@Override
			public void OnMoreChildClickListener(int groupPosition,
					int childPosition) {

				int cid = XYZLItemList.get(groupPosition).getCid();
				tempgroupPosition = -1;
				upDataGroupPosition = groupPosition;
				upDataChildPosition = childPosition;
				// The next page of the tapped group: the pages of 4 it already holds, plus one.
				page = (XYZLItemList.get(groupPosition).getSubclassList().size() + 3) / 4 + 1;
				// A group holding 6 children gives (6 + 3) / 4 + 1 = 3, and one holding exactly 8
				// gives 11 / 4 + 1 = 3 too, so page 3 of 4 items is requested.
				getMart(cid, page, 4, groupPosition);

			}

			@Override
			public void OnContentChildClickListener(int groupPosition,
					int childPosition, View v) {

			}

		};
		getXYZLData(CID, page, limit);
	}

	private void initControls() {

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_refresh = (Button) findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(this);

		btn_foot_home = (Button) findViewById(R.id.btn_foot_home);
		btn_foot_home.setOnClickListener(this);
		btn_foot_personal = (Button) findViewById(R.id.btn_foot_personal);
		btn_foot_personal.setOnClickListener(this);
		btn_foot_more = (Button) findViewById(R.id.btn_foot_more);
		btn_foot_more.setOnClickListener(this);

		elv_content = (ExpandableListView) findViewById(R.id.elv_content);
		// Sets the clicked flag that later bindings use to draw the content gray, then opens the
		// article screen with its image URL and id; returning false reports the click as not
		// handled here.
		elv_content.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				TextView tv_child_content = (TextView) v
						.findViewById(R.id.tv_child_content);
				tv_child_content.setTextColor(Color.BLACK);
				XYZL_Item.XYZL_Item_Subclass mXYZL_Item_Subclass = XYZLItemList.get(
						groupPosition).getSubclassList().get(childPosition);
				mXYZL_Item_Subclass.setIs_click(true);

				Intent mIntent = new Intent(mContext,
						LongShortReasonContentActivity.class);
				mIntent.putExtra("url", mXYZL_Item_Subclass.getImg_url());
				mIntent.putExtra("aid", mXYZL_Item_Subclass.getId());
				startActivity(mIntent);
				return false;
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.finish();
			break;
		case R.id.btn_refresh:
			// The groups shown stay until the answer brings its own list (DATA_SUCC).
			page = 1;
			getXYZLData(CID, page, limit);
			break;
		case R.id.btn_foot_home:
			this.finish();
			break;
		case R.id.btn_foot_personal:
			// Reads the flag LoginActivity writes on success; when it is not set, the login screen
			// opens instead of the personal centre.
			if (SharedPreferencesManage.getDataBoolean(mContext, "is_loGIN")) {
				mIntent = new Intent(LongShortReasonActivity.this,
						PersonalCenterActivity.class);
				mIntent.putExtra("uid", mUser.getUid());
				startActivity(mIntent);

			} else {
				mIntent = new Intent(LongShortReasonActivity.this,
						LoginActivity.class);
				startActivity(mIntent);
			}

			break;
		case R.id.btn_foot_more:
			mIntent = new Intent(LongShortReasonActivity.this,
					MoreActivity.class);
			startActivity(mIntent);
			break;
		}

	}

	private Handler mHandler = new Handler() {

		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DATA_FAIL:

				break;
			case DATA_SUCC:
				// The worker hands its groups over in the message, so the shown list changes only
				// here, on the main thread, right before its new adapter is set.
				XYZLItemList = (ArrayList<XYZL_Item>) msg.obj;
				elv_content
						.setAdapter(new ExpandableAdapter(mContext,
								XYZLItemList, mIOnChildClickListener));
				// Right after setAdapter no group is open, so getCount here is the number of
				// groups, and the loop opens every one so all articles show without tapping a
				// header.
				int groudCount = elv_content.getCount();
				for (int i = 0; i < groudCount; i++) {
					elv_content.expandGroup(i);

				}

				break;
			case UPDATA_CUSS:
				// arg1 carries the tapped group; ResolveMoreData adds the page's items to it, and
				// a new adapter is set so the list shows the larger group, after which only that
				// group is expanded again.
				XYZLItemList.get(msg.arg1).ResolveMoreData((JSONArray) msg.obj);
				elv_content
						.setAdapter(new ExpandableAdapter(mContext,
								XYZLItemList, mIOnChildClickListener));
				System.out.println("tempgroupPosition =" + tempgroupPosition);
				elv_content.expandGroup(upDataGroupPosition);
				// (page - 1) * 4 is the first new child: a group that held 8 asked for page 3, so
				// child 8, right after the eight already shown, is selected.
				elv_content.setSelectedChild(upDataGroupPosition,
						(page - 1) * 4, true);
				break;
			case UPDATA_FAIL:
				// After an empty page or a bad answer the group is re-expanded and the selection
				// moves to the child just above the tapped "more" row.
				elv_content.expandGroup(upDataGroupPosition);
				elv_content.setSelectedChild(upDataGroupPosition,
						upDataChildPosition - 1, true);
				break;

			case MSG_CONNECT_ERROR:

				Toast.makeText(mContext, R.string.connect_error,
						Toast.LENGTH_SHORT).show();

				break;

			}
			// Runs for every message, so the dialog closes whether data arrived, failed or the
			// connection broke.
			mBarDialog.cancel();
		};

	};

	/**
	 * Each element of the result array becomes one XYZL_Item group; the finished list travels to
	 * mHandler inside the message instead of being written to the field from this worker thread.
	 */
	private void getXYZLData(final int _cid, final int _page, final int _limit) {

		mBarDialog = new ProgressBarDialog.Builder(mContext).create();
		mBarDialog.show();
		new Thread() {
			public void run() {

				Looper.prepare();
				try {
					HttpManager.getDataCenter().getXYZL(
							new IDataCenter.IDataCenterEvent() {

								@Override
								public void onDataRequestSucc(String jsonStr) {
									try {
										JSONObject result = new JSONObject(
												jsonStr);
										// A missing result or any code other than 200 ends as
										// DATA_FAIL, which only closes the dialog and leaves the
										// groups already shown in place.
										if (result.has("result")
												&& result.getInt("code") == 200) {
											JSONArray jsonArray = result
													.optJSONArray("result");
											int jsonArray_size = jsonArray
													.length();
											ArrayList<XYZL_Item> items = new ArrayList<XYZL_Item>();

											for (int i = 0; i < jsonArray_size; i++) {
												JSONObject _jsonObject = jsonArray
														.optJSONObject(i);
												XYZL_Item mXyzl_Item = new XYZL_Item();
												mXyzl_Item
														.resolveJsonStr(_jsonObject);
												items.add(mXyzl_Item);

											}
											mHandler.obtainMessage(DATA_SUCC, items).sendToTarget();
											System.out
													.println("xingyespecialColumn = "
															+ jsonArray
																	.toString());
											// Returning here means DATA_FAIL below is sent only
											// when the answer lacks a 200 code with a result.
											return;

										}
										mHandler.sendEmptyMessage(DATA_FAIL);
										System.out
												.println("xingyespecialColumn");

									} catch (JSONException e) {

										mHandler.sendEmptyMessage(DATA_FAIL);
										e.printStackTrace();
									}

								}

								@Override
								public void onDataRequestFail(int errorCode,
										String jsonStr) {
									mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
								}
							}, HttpManager.HttpMethod.POST, mUser.getAccess_token(), _cid,
							_page, _limit);
				} catch (Exception e) {
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
					e.printStackTrace();
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			};
		}.start();

	}

	/**
	 * Fetches one more page for a single group; the group position travels in the message's arg1
	 * so mHandler knows where to add the items.
	 */
	private void getMart(final int _cid, final int _page, final int _limit,
			final int _groupPosition) {

		mBarDialog = new ProgressBarDialog.Builder(mContext).create();
		mBarDialog.show();
		new Thread() {
			public void run() {

				Looper.prepare();
				try {
					HttpManager.getDataCenter().getMart(
							new IDataCenter.IDataCenterEvent() {

								@Override
								public void onDataRequestSucc(String jsonStr) {

									System.out.println("mart = " + jsonStr);
									try {
										JSONObject result = new JSONObject(
												jsonStr);
										if (result.has("result")
												&& result.getInt("code") == 200) {
											JSONArray jsonArray = result
													.optJSONArray("result");
											// An empty page means the group has nothing more; the
											// toast is shown from this worker thread, which has a
											// looper from Looper.prepare, and UPDATA_FAIL restores
											// the selection without rebuilding the list.
											if (jsonArray.length() != 0) {
												// The page joins the tapped group on the main thread.
												mHandler.obtainMessage(UPDATA_CUSS, _groupPosition,
														0, jsonArray).sendToTarget();
											} else {
												Toast.makeText(mContext,
														"没有更多数据了",
														Toast.LENGTH_SHORT)
														.show();
												mHandler.sendEmptyMessage(UPDATA_FAIL);
											}

										} else {
											mHandler.sendEmptyMessage(UPDATA_FAIL);
										}

									} catch (JSONException e) {
										mHandler.sendEmptyMessage(UPDATA_FAIL);
									}
								}

								@Override
								public void onDataRequestFail(int errorCode,
										String jsonStr) {
									mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
								}
							}, HttpManager.HttpMethod.POST, mUser.getAccess_token(), _cid,
							_page, _limit);
				} catch (Exception e) {

					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			};
		}.start();

	}

	/**
	 * Reads groups and children straight from the list reference it was given, so mHandler sets a
	 * new adapter after each change to that list.
	 */
	class ExpandableAdapter extends BaseExpandableListAdapter {

		private ArrayList<XYZL_Item> mXYZLItemList = null;

		private LayoutInflater mInflater = null;

		private IOnChildClickListener mIOnChildClickListener = null;

		private Context mContext;

		public ExpandableAdapter(
				Context context,
				ArrayList<XYZL_Item> _XYZLItemList,
				IOnChildClickListener _IOnChildClickListener) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);

			mXYZLItemList = _XYZLItemList;

			mIOnChildClickListener = _IOnChildClickListener;
		}

		List<List<Map<String, String>>> childs;

		List<Map<String, String>> groups;

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mXYZLItemList.get(groupPosition).getSubclassList()
					.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are just positions, in line with hasStableIds returning false.
			return childPosition;
		}

		class ChildHolder {
			/** 显示图片 */
			LinearLayout ll_image = null;

			LinearLayout ll_content = null;

			LinearLayout ll_more = null;

			LinearLayout ll_line_dashed = null;

			TextView tv_child_title = null;

			TextView tv_child_content = null;

			TextView tv_child_time = null;

			ImageView imageView = null;

		}

		/**
		 * A recycled row brings its holder in the tag; text, color, visibility and listener are
		 * all set again on each call because the row may still show another child's state, such as
		 * a visible "more" row.
		 */
		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			ChildHolder mChildHolder;
			XYZL_Item.XYZL_Item_Subclass mXYZL_Item_Subclass = mXYZLItemList.get(
					groupPosition).getSubclassList().get(childPosition);

			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.expandablelistview_child, null);

				mChildHolder = new ChildHolder();
				mChildHolder.ll_image = (LinearLayout) convertView
						.findViewById(R.id.ll_image);
				mChildHolder.ll_content = (LinearLayout) convertView
						.findViewById(R.id.ll_content);
				mChildHolder.ll_more = (LinearLayout) convertView
						.findViewById(R.id.ll_more);
				mChildHolder.ll_line_dashed = (LinearLayout) convertView
						.findViewById(R.id.ll_line_dashed);
				mChildHolder.tv_child_title = (TextView) convertView
						.findViewById(R.id.tv_child_title);
				mChildHolder.tv_child_content = (TextView) convertView
						.findViewById(R.id.tv_child_content);
				mChildHolder.tv_child_time = (TextView) convertView
						.findViewById(R.id.tv_child_time);
				mChildHolder.imageView = (ImageView) convertView
						.findViewById(R.id.iv_child_img);
				System.out.println("convertView = " + convertView);
				System.out.println("mChildHolder = " + mChildHolder);
				convertView.setTag(mChildHolder);
			} else {
				mChildHolder = (ChildHolder) convertView.getTag();
			}
			mChildHolder.tv_child_title.setText(mXYZL_Item_Subclass.getTitle());
			mChildHolder.tv_child_content.setText(mXYZL_Item_Subclass
					.getContent());
			if (mXYZL_Item_Subclass.isIs_click()) {
				mChildHolder.tv_child_content.setTextColor(Color.GRAY);
			} else {
				mChildHolder.tv_child_content.setTextColor(Color.BLACK);
			}

			// A time DateUtils cannot format is printed and ignored, so the rest of the row is
			// still drawn.
			try {
				mChildHolder.tv_child_time
						.setText(DateUtils.getFormatTime(String
								.valueOf(mXYZL_Item_Subclass.getTime())));
			} catch (Exception e) {

				e.printStackTrace();
			}

			String imgUrl = mXYZL_Item_Subclass.getImg_url().trim();
			System.out.println("imgUrl = " + imgUrl);
			// A blank image URL hides the image area; otherwise AsyncImageLoader fills the image
			// view in the background.
			if (imgUrl.length() != 0) {
				mChildHolder.ll_image.setVisibility(View.VISIBLE);
				AsyncImageLoader.getImageLoader().loadBackground(
						mChildHolder.imageView, imgUrl);
			} else {
				mChildHolder.ll_image.setVisibility(View.GONE);
			}
			convertView.setFocusable(false);
			mChildHolder.ll_more.setVisibility(View.GONE);
			mChildHolder.ll_line_dashed.setVisibility(View.VISIBLE);
			// 每组最后一项显示"更多"
			if (childPosition + 1 == getChildrenCount(groupPosition)) {
				mChildHolder.ll_more.setVisibility(View.VISIBLE);
				mChildHolder.ll_line_dashed.setVisibility(View.GONE);

			}

			// The listener is replaced on every bind because it captures this row's group and
			// child positions.
			mChildHolder.ll_more.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mIOnChildClickListener.OnMoreChildClickListener(
							groupPosition, childPosition);

				}
			});

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mXYZLItemList.get(groupPosition).getSubclassList().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mXYZLItemList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mXYZLItemList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Inflates a new header every time rather than reusing convertView; the arrow image shows
		 * whether the group is open.
		 */
		@Override
		public View getGroupView(final int groupPosition,
				final boolean isExpanded, View convertView, ViewGroup parent) {

			XYZL_Item mXYZL_Item = mXYZLItemList.get(groupPosition);

			RelativeLayout mRelativeLayout = (RelativeLayout) mInflater
					.inflate(R.layout.expandablelistview_group, null);
			TextView textView = (TextView) mRelativeLayout
					.findViewById(R.id.tv_group_tilte);
			textView.setText(mXYZL_Item.getName());
			ImageView iv_group_icon = (ImageView) mRelativeLayout
					.findViewById(R.id.iv_group_icon);
			if (!isExpanded) {
				iv_group_icon.setBackgroundResource(R.drawable.btn_updown);
			} else {
				iv_group_icon
						.setBackgroundResource(R.drawable.btn_updown_active);
			}

			return mRelativeLayout;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {

			return true;
		}

	}

}
