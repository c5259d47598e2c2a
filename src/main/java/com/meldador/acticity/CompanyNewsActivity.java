/*
 * Shows server-fetched news groups in an expandable list, each group with pages of four children
 * and a "more" row that fetches the next page. onCreate starts getXYZLData, whose worker thread
 * posts the parsed groups to mHandler; the handler builds an ExpandableAdapter and expands every
 * group. A "more" tap goes from the adapter to mIOnChildClickListener and then to getMart, whose
 * reply the handler merges into that group before re-selecting rows. XYZLItemList, page, the
 * upData positions and mBarDialog are shared state, touched on the UI thread, while workers only
 * post message codes.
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

public class CompanyNewsActivity extends Activity implements View.OnClickListener {

	/**
	 * Message codes the worker threads post to mHandler; each handled case ends by closing the
	 * progress dialog.
	 */
	private final static int DATA_SUCC = 1;
	private final static int DATA_FAIL = 2;
	private static final int UPDATA_CUSS = 3;
	private static final int UPDATA_FAIL = 4;
	private static final int MSG_CONNECT_ERROR = 5;

	private Button btn_back = null;
	private Button btn_refresh = null;
	private ExpandableListView elv_content = null;

	private Button btn_foot_home = null;
	private Button btn_foot_personal = null;
	private Button btn_foot_more = null;

	private Context mContext = null;

	private User mUser = null;
	private Intent mIntent;

	private int tempgroupPosition = -1;

	/**
	 * Group and child of the last tapped "more" row, written by the listener and read by mHandler
	 * for UPDATA_CUSS and UPDATA_FAIL.
	 */
	private int upDataGroupPosition = 0;

	private int upDataChildPosition = 0;

	/**
	 * The more listener writes it before getMart and refresh sets it to 1; UPDATA_CUSS reads this
	 * field at reply time to choose the row to select.
	 */
	private int page = 1;
	/**
	 * Used only for the group-list request; getMart calls pass 4 directly, and the page arithmetic
	 * also assumes 4 per page.
	 */
	private int limit = 4;

	/**
	 * cid for the group-list request; "more" requests use each group's own cid instead.
	 */
	private static final int CID = 30;

	/**
	 * Read and written only on the UI thread: DATA_SUCC replaces it with the worker's list and
	 * UPDATA_CUSS adds children to one of its groups.
	 */
	private ArrayList<XYZL_Item> XYZLItemList = new ArrayList<XYZL_Item>();

	/**
	 * Reassigned for each request; mHandler cancels whichever dialog this field holds when a reply
	 * code arrives.
	 */
	private ProgressBarDialog mBarDialog = null;

	private IOnChildClickListener mIOnChildClickListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_news);

		mContext = this;
		// Source of the access token for both requests; if it is null, the request call throws
		// inside the worker's try, which posts MSG_CONNECT_ERROR.
		mUser = MainActivity.mUser;

		// Views must exist before the request below, since its reply sets the adapter on
		// elv_content.
		initControls();

		// Built before the first request because DATA_SUCC hands this listener to every adapter it
		// creates.
		mIOnChildClickListener = new IOnChildClickListener() {
			@Override
			public void OnMoreChildClickListener(final int groupPosition,
					final int childPosition) {
				int cid = XYZLItemList.get(groupPosition).getCid();
				tempgroupPosition = -1;
				upDataGroupPosition = groupPosition;
				upDataChildPosition = childPosition;
				// The next page of the tapped group: the pages of 4 it already holds, plus one.
				page = (XYZLItemList.get(groupPosition).getSubclassList().size() + 3) / 4 + 1;
				// For example, a group holding 4 children asks for page 2 under its own cid.
				getMart(cid, page, 4, groupPosition);
			}
			@Override
			public void OnContentChildClickListener(int groupPosition,
					int childPosition, View v) {
			}
		};
		
		getXYZLData(CID, page, limit);
	}

	/**
	 * Finds the header, footer and list views and routes their clicks to onClick; child taps are
	 * handled by the listener below.
	 */
	private void initControls() {
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_refresh = (Button) findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(this);
		//底部
		btn_foot_home = (Button) findViewById(R.id.btn_foot_home);
		btn_foot_home.setOnClickListener(this);
		btn_foot_personal = (Button) findViewById(R.id.btn_foot_personal);
		btn_foot_personal.setOnClickListener(this);
		btn_foot_more = (Button) findViewById(R.id.btn_foot_more);
		btn_foot_more.setOnClickListener(this);

		elv_content = (ExpandableListView) findViewById(R.id.elv_content);
		elv_content.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				
				// Greys the tapped row at once; setIs_click keeps it grey when getChildView binds
				// the row again, until a refresh replaces the items.
				TextView tv_child_content = (TextView) v.findViewById(R.id.tv_child_content);
				tv_child_content.setTextColor(Color.GRAY);
				XYZL_Item.XYZL_Item_Subclass mXYZL_Item_Subclass = XYZLItemList
						.get(groupPosition).getSubclassList()
						.get(childPosition);
				mXYZL_Item_Subclass.setIs_click(true);
				int content_id = mXYZL_Item_Subclass.getId();
				Intent mIntent = new Intent(mContext,ContentActivity.class);
				mIntent.putExtra("id", content_id);
				startActivity(mIntent);
				
				return false;
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_refresh:
			// The groups shown stay until the answer brings its own list (DATA_SUCC).
			// Paging starts over together with the list, so later "more" requests begin again at
			// page 2.
			page = 1;
			getXYZLData(CID, page, limit);
			break;
		case R.id.btn_foot_home:
			finish();
			break;
		case R.id.btn_foot_personal:
			// Signed-in users open the personal center with their uid; everyone else gets the
			// login screen.
			if(SharedPreferencesManage.getDataBoolean(mContext, "is_loGIN")){
				mIntent = new Intent(CompanyNewsActivity.this, PersonalCenterActivity.class);
				mIntent.putExtra("uid", mUser.getUid());
				startActivity(mIntent);
			}else{
				mIntent = new Intent(CompanyNewsActivity.this, LoginActivity.class);
				startActivity(mIntent);
			}
			
			break;
		case R.id.btn_foot_more:
			mIntent = new Intent(CompanyNewsActivity.this, MoreActivity.class);
			startActivity(mIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * Created on the thread that builds the activity, so handleMessage runs on the UI thread; the
	 * worker threads in getXYZLData and getMart only post messages here and never touch
	 * views.
	 */
	private Handler mHandler = new Handler() {
		// For DATA_SUCC, msg.obj is the ArrayList built by getXYZLData, cast back here without a
		// check.
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DATA_SUCC:
				XYZLItemList = (ArrayList<XYZL_Item>) msg.obj;
				
				// The adapter holds this same list object, so later changes to a group show once
				// an adapter is set again.
				elv_content.setAdapter(new ExpandableAdapter(mContext,XYZLItemList,mIOnChildClickListener));
				
				// A fresh adapter starts with every group collapsed, so the flat count equals the
				// group count; it is read once, before expanding adds child rows to it.
				int groudCount = elv_content.getCount();
				for (int i = 0; i < groudCount; i++) {
					elv_content.expandGroup(i);
				}
				break;
			// The current list stays as it is; only the dialog below closes.
			case DATA_FAIL:
				
				break;
			case UPDATA_CUSS:
				// arg1 carries the group position getMart was called with; the raw JSON page is
				// parsed here, on the UI thread, into that group.
				XYZLItemList.get(msg.arg1).ResolveMoreData((JSONArray) msg.obj);

				// Setting a new adapter collapses every group, so only the updated group is
				// expanded again.
				elv_content.setAdapter(new ExpandableAdapter(mContext,XYZLItemList, mIOnChildClickListener));
				elv_content.expandGroup(upDataGroupPosition);
				// Scrolls to the first new child: page 2 gives (2 - 1) * 4 = child 4, right after
				// a group's first four.
				elv_content.setSelectedChild(upDataGroupPosition,(page - 1) * 4, true);

				break;
			case UPDATA_FAIL:

				// No adapter is set here, so other groups keep their state; the selection moves to
				// the child above the tapped last row.
				elv_content.expandGroup(upDataGroupPosition);
				elv_content.setSelectedChild(upDataGroupPosition,upDataChildPosition - 1, true);
				break;
			case MSG_CONNECT_ERROR:
				Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			// Runs after every code, failures included, so each reply closes the dialog its
			// request opened.
			mBarDialog.cancel();
		}
	};

	/**
	 * Child rows show title, content, time, an optional image and, on a group's last row, the
	 * "more" control that calls the listener.
	 */
	class ExpandableAdapter extends BaseExpandableListAdapter {

		List<Map<String, String>> groups;
		List<List<Map<String, String>>> childs;
		private Context mContext;
		private ArrayList<XYZL_Item> mXYZLItemList = null;
		private LayoutInflater mInflater = null;
		private IOnChildClickListener mIOnChildClickListener = null;

		public ExpandableAdapter(Context context,
				ArrayList<XYZL_Item> _XYZLItemList,
				IOnChildClickListener _IOnChildClickListener) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			this.mXYZLItemList = _XYZLItemList;
			this.mIOnChildClickListener = _IOnChildClickListener;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mXYZLItemList.get(groupPosition).getSubclassList()
					.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are positions, not tied to the items, which matches hasStableIds returning
			// false.
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			
			ChildHolder mChildHolder = null;
			final XYZL_Item.XYZL_Item_Subclass mXYZL_Item_Subclass = mXYZLItemList
					.get(groupPosition).getSubclassList().get(childPosition);
			// Inflates a row and caches its views in a ChildHolder on first use; a recycled row
			// reuses the holder from its tag.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.expandablelistview_child, null);
				mChildHolder = new ChildHolder();
				mChildHolder.ll_image = (LinearLayout) convertView.findViewById(R.id.ll_image);
				mChildHolder.ll_content = (LinearLayout) convertView.findViewById(R.id.ll_content);
				mChildHolder.ll_more = (LinearLayout) convertView.findViewById(R.id.ll_more);
				mChildHolder.ll_line_dashed = (LinearLayout) convertView.findViewById(R.id.ll_line_dashed);
				mChildHolder.tv_child_title = (TextView) convertView.findViewById(R.id.tv_child_title);
				mChildHolder.tv_child_content = (TextView) convertView.findViewById(R.id.tv_child_content);
				mChildHolder.tv_child_time = (TextView) convertView.findViewById(R.id.tv_child_time);
				mChildHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_child_img);
				
				System.out.println("convertView = " + convertView);
				System.out.println("mChildHolder = " + mChildHolder);
				convertView.setTag(mChildHolder);

			} else{
				
				mChildHolder = (ChildHolder) convertView.getTag();
			}
				// Every field is set on each bind, both branches included, because a recycled row
				// still shows the values of the row it last held.
				mChildHolder.tv_child_title.setText(mXYZL_Item_Subclass.getTitle());
				mChildHolder.tv_child_content.setText(mXYZL_Item_Subclass.getContent());
				if(mXYZL_Item_Subclass.isIs_click()){
					mChildHolder.tv_child_content.setTextColor(Color.GRAY);
				} else {
					mChildHolder.tv_child_content.setTextColor(Color.BLACK);
				}
				try {
					
						// A formatting failure is printed and the row is still built.
						mChildHolder.tv_child_time.setText(DateUtils.getFormatTime(String.valueOf(mXYZL_Item_Subclass.getTime())));
			
				} catch (Exception e) {
					e.printStackTrace();
				}

				String imgUrl = mXYZL_Item_Subclass.getImg_url().trim();
				System.out.println("imgUrl = " + imgUrl);
				// An empty URL after trimming hides the image container; otherwise the loader
				// fills imageView from this URL.
				if(imgUrl.length() != 0){
					mChildHolder.ll_image.setVisibility(View.VISIBLE);
					AsyncImageLoader.getImageLoader().loadBackground(mChildHolder.imageView, imgUrl);
				}else{
					mChildHolder.ll_image.setVisibility(View.GONE);
				}
				
				
	
			// Reset first: the more row shows only on the last child, e.g. child 3 of a 4-child
			// group, where the dashed divider is hidden instead.
			convertView.setFocusable(false);
			mChildHolder.ll_more.setVisibility(View.GONE);
			mChildHolder.ll_line_dashed.setVisibility(View.VISIBLE);
			if (childPosition + 1 ==  getChildrenCount(groupPosition)){
				mChildHolder.ll_more.setVisibility(View.VISIBLE);
				mChildHolder.ll_line_dashed.setVisibility(View.GONE);
			}
			// Set on every bind with this row's positions, so a recycled row never keeps an older
			// row's positions.
			mChildHolder.ll_more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mIOnChildClickListener.OnMoreChildClickListener(groupPosition,childPosition);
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

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			XYZL_Item mXYZL_Item = mXYZLItemList.get(groupPosition);
			// Inflates a new group row on each call instead of reusing convertView.
			RelativeLayout mRelativeLayout = (RelativeLayout) mInflater.inflate(R.layout.expandablelistview_group,null);
			TextView textView = (TextView) mRelativeLayout.findViewById(R.id.tv_group_tilte);
			textView.setText(mXYZL_Item.getName());
			
			ImageView iv_group_icon = (ImageView) mRelativeLayout.findViewById(R.id.iv_group_icon);
			if(!isExpanded)iv_group_icon.setBackgroundResource(R.drawable.btn_updown);
			else iv_group_icon.setBackgroundResource(R.drawable.btn_updown_active);
			
			return mRelativeLayout;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Returning true keeps child rows enabled, so the list delivers taps to the
			// onChildClick listener set in initControls.
			return true;
		}
		
		/**
		 * Caches a child row's views on the row's tag so findViewById runs once per inflated row.
		 */
		class ChildHolder{
			LinearLayout ll_image = null;
			LinearLayout ll_content = null;
			LinearLayout ll_more = null;
			LinearLayout ll_line_dashed = null;
			TextView tv_child_title = null;
			TextView tv_child_content = null;
			TextView tv_child_time = null;
			ImageView imageView = null;
		}

	}

	/**
	 * Loads the first page of groups on a worker thread, for the handler to make XYZLItemList, and
	 * shows a progress dialog until the handler gets a reply code.
	 */
	private void getXYZLData(final int _cid, final int _page, final int _limit) {

		// The dialog opens on the UI thread before the worker starts; mHandler cancels it.
		mBarDialog = new ProgressBarDialog.Builder(mContext).create();
		mBarDialog.show();
		new Thread() {
			@Override
			public void run() {
				// Gives this worker thread a Looper, as getMart's thread has for its Toast.
				Looper.prepare();
				try {
					HttpManager.getDataCenter().getXYZL(new IDataCenter.IDataCenterEvent() {
						@Override
						public void onDataRequestSucc(String jsonStr) {
							try {
								JSONObject result = new JSONObject(jsonStr);
								if (result.has("result")) {
									// A reply needs a "result" key and code 200; a missing code or
									// bad JSON throws JSONException and ends in DATA_FAIL, like
									// the other failure branches.
									int code = result.getInt("code");
									if (code == 200) {
										JSONArray jsonArray = result.optJSONArray("result");
										ArrayList<XYZL_Item> items = new ArrayList<XYZL_Item>();
										int jsonArray_size = jsonArray.length();
										for (int i = 0; i < jsonArray_size; i++) {
											JSONObject _jsonObject = jsonArray.optJSONObject(i);
											XYZL_Item mXyzl_Item = new XYZL_Item();
											mXyzl_Item.resolveJsonStr(_jsonObject);
											// Items go to this answer's own list, which DATA_SUCC
											// hands to the handler for its adapter.
											items.add(mXyzl_Item);
										}
										// The worker's list travels in msg.obj, so XYZLItemList
										// itself changes only on the UI thread.
										mHandler.obtainMessage(DATA_SUCC, items).sendToTarget();
										System.out.println("xingyespecialColumn = " + jsonArray.toString());
									} else {
										mHandler.sendEmptyMessage(DATA_FAIL);
										System.out.println("xingyespecialColumn");
									}
								} else {
									mHandler.sendEmptyMessage(DATA_FAIL);
									System.out.println("xingyespecialColumn");
								}
							} catch (JSONException e) {
								mHandler.sendEmptyMessage(DATA_FAIL);
								e.printStackTrace();
							}
						}
						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
						}
					}, HttpManager.HttpMethod.POST, mUser.getAccess_token(), _cid, _page, _limit);
				} catch (Exception e) {
					// Any exception from the request call, such as one from a null user, counts as
					// a connection error.
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
					e.printStackTrace();
				}
				// Calling quitSafely before loop lets loop handle only messages already due and
				// then return, so the thread ends instead of waiting.
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * A non-empty page goes to mHandler as UPDATA_CUSS with the group position in arg1; an empty
	 * page, a non-200 code or bad JSON goes as UPDATA_FAIL.
	 */
	private void getMart(final int _cid, final int _page, final int _limit,
			final int _groupPosition) {

		mBarDialog = new ProgressBarDialog.Builder(mContext).create();
		mBarDialog.show();
		new Thread() {
			@Override
			public void run() {
				// Toast.makeText below runs on this thread, and creating a Toast needs a Looper on
				// the calling thread.
				Looper.prepare();
				try {
					HttpManager.getDataCenter().getMart(new IDataCenter.IDataCenterEvent() {
						@Override
						public void onDataRequestSucc(String jsonStr) {

							System.out.println("mart = " + jsonStr);
							try {
								JSONObject result = new JSONObject(jsonStr);
								if (result.has("result")) {
									int code = result.getInt("code");
									if (code == 200) {
										JSONArray jsonArray = result.optJSONArray("result");
										// An empty array means the group has no more children; the
										// user is told, and the handler restores the selection.
										if(jsonArray.length() != 0){
											mHandler.obtainMessage(UPDATA_CUSS, _groupPosition, 0, jsonArray).sendToTarget();
										}else{
											Toast.makeText(mContext, "没有更多数据了", Toast.LENGTH_SHORT).show();
											mHandler.sendEmptyMessage(UPDATA_FAIL);
										}
									} else {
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
						public void onDataRequestFail(int errorCode, String jsonStr) {
							// The error code and body are not read; any request failure shows the
							// connection toast.
							mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
						}
					}, HttpManager.HttpMethod.POST, mUser.getAccess_token(), _cid, _page,
							_limit);
				} catch (Exception e) {
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();

	}

}
