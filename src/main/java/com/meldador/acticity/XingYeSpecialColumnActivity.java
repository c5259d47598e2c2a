/*
 * Shows one category of entries at a time as an expandable list, with the seven categories offered
 * in a navigation strip. getXYZLData loads the groups of the chosen category on a worker thread.
 * It parses the JSON into XYZL_Item objects and passes them through mHandler to the main thread,
 * where a new ExpandableAdapter is built and every group is expanded. The last child of each group
 * carries a "more" row that calls back into the activity. getMart then fetches the next page of 4
 * for that group, merges it into the group and rebuilds the list. Every request shows a new
 * progress dialog, and the handler cancels it after any message it handles.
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
import com.meldador.mode.Classification;
import com.meldador.mode.User;
import com.meldador.mode.XYZL_Item;
import com.meldador.my_interface.IOnChildClickListener;
import com.meldador.tools.AsyncImageLoader;
import com.meldador.tools.DateUtils;
import com.meldador.weibo.SharedPreferencesManage;
import com.meldador.widget.navigation.NavigationView;
import com.meldador.widget.progressbar_dialog.ProgressBarDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XingYeSpecialColumnActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Message codes for mHandler: DATA_* answer a category load, UPDATA_* answer a "more" load,
	 * and MSG_CONNECT_ERROR answers a failed call of either kind.
	 */
	private static final int DATA_SUCC = 1;
	private static final int DATA_FAIL = 2;
	private static final int UPDATA_CUSS = 3;
	private static final int UPDATA_FAIL = 4;
	private static final int MSG_CONNECT_ERROR = 5;
	
	private Context mContext = null;
	private Intent mIntent = null;
	private User mUser = null;
	
	//各种控件
	private Button btn_back = null;
	private Button btn_refresh = null;
	private Button btn_foot_home = null;
	private Button btn_foot_personal = null;
	private Button btn_foot_more = null;
	private NavigationView mNavigationView = null;
	private ExpandableListView elv_content = null;
	private IOnChildClickListener mIOnChildClickListener = null;
	
	private ArrayList<Classification> mClassificationList = null;
	
	private ArrayList<XYZL_Item> XYZLItemList = new ArrayList<XYZL_Item>();
	
	private ProgressBarDialog mBarDialog = null;
	
	private int tempgroupPosition = -1;
	/**
	 * Group and child of the last "more" tap, read by the handler to expand that group again and
	 * scroll within it.
	 */
	private int upDataGroupPosition = 0;
	private int upDataChildPosition = 0;
	/**
	 * Reset to 1 on category change or refresh, and recomputed on each "more" tap; the handler
	 * selects child (page - 1) * 4 after a successful "more" load.
	 */
	private int page = 1;
	
	/**
	 * Index into mClassificationList of the selected category; it starts at 0, so the first load
	 * uses the first category (cid 12).
	 */
	private int mRequestCode = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xingye_specialcolumn);
		mContext = XingYeSpecialColumnActivity.this;
		mUser = MainActivity.mUser;
		// initClassData must run first, because the navigation cells on the next lines and the
		// first request both read mClassificationList.
		initClassData();
		initControls();
		mNavigationView.addNavigationCell(mClassificationList);
		// This listener is handed to every adapter built in the handler; only the "more" callback
		// does any work.
		mIOnChildClickListener = new IOnChildClickListener() {
			
			@Override
			public void OnMoreChildClickListener(int groupPosition,
					int childPosition) {
				
				// The cid comes from the tapped group, not from the selected category, so each
				// "more" request targets that group's own id.
				int cid = XYZLItemList.get(groupPosition).getCid();
				
				tempgroupPosition = -1;
				upDataGroupPosition = groupPosition;
				upDataChildPosition = childPosition;
				// The next page of the tapped group: the pages of 4 it already holds, plus one.
				page = (XYZLItemList.get(groupPosition).getSubclassList().size() + 3) / 4 + 1;
				
				// Example: a group holding 6 children gives (6 + 3) / 4 + 1 = 3, so page 3 with a
				// limit of 4 is requested.
				getMart(cid,page,4,groupPosition);
			}	
			@Override
			public void OnContentChildClickListener(int groupPosition,
					int childPosition, View v) {
				
			}
		};
		// The first load passes page 0 and limit 0, while navigation and refresh pass page 1 and
		// limit 0.
		getXYZLData(mClassificationList.get(mRequestCode).getCid(),0,0);
	}
	
	private void initControls() {
		//标题栏
		btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_refresh = (Button)findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(this);
		
		//脚部
		btn_foot_home = (Button)findViewById(R.id.btn_foot_home);
		btn_foot_home.setOnClickListener(this);
		btn_foot_personal = (Button)findViewById(R.id.btn_foot_personal);
		btn_foot_personal.setOnClickListener(this);
		btn_foot_more = (Button)findViewById(R.id.btn_foot_more);
		btn_foot_more.setOnClickListener(this);
		
		//细目
		mNavigationView = (NavigationView)findViewById(R.id.navigation);
		mNavigationView.setNavigationListener(new NavigationView.NavigationListener() {
			@Override
			public void onClick(int requestCode) {
				// Switching category reloads the whole list from page 1 for the newly selected
				// cid.
				mRequestCode = requestCode; //点击的第几个名词
				page = 1;
				getXYZLData(mClassificationList.get(mRequestCode).getCid(),page,0);
			}
		});
	
		elv_content = (ExpandableListView)findViewById(R.id.elv_content);
		// The text is greyed at once, and is_click is set on the model so getChildView keeps it
		// grey after rows are recycled or rebuilt. The entry id is then opened in ContentActivity.
		elv_content.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				TextView tv = ((TextView)v.findViewById(R.id.tv_child_content));
				tv.setTextColor(Color.GRAY);
				XYZL_Item.XYZL_Item_Subclass mXYZL_Item_Subclass = XYZLItemList.get(groupPosition).getSubclassList().get(childPosition);
				mXYZL_Item_Subclass.setIs_click(true);
				int content_id = mXYZL_Item_Subclass.getId();
				Intent mIntent = new Intent(mContext,ContentActivity.class);
				mIntent.putExtra("id", content_id);
				startActivity(mIntent);
				return false;
			}
		});
	}
	
	private void initClassData() {
		// The four arrays are parallel, and entry i of each builds category i; the loop bound of 7
		// must match their lengths.
		String[] name = {"交易日历","兴证快报","持单建议","周月报","投资分析",
					"金融与理财","生活万事通"};
		int[] cid = {12,14,15,16,17,18,19};
		int[] upPic_id = {R.drawable.btn_jyrl,R.drawable.btn_xyzb,R.drawable.btn_cdjy,
							R.drawable.btn_zyb,R.drawable.btn_fxtz,R.drawable.btn_jrylc,
							R.drawable.btn_shwst};
		int[] downPic_id = {R.drawable.btn_jyrl_active,R.drawable.btn_xyzb_active,R.drawable.btn_cdjy_active,
							R.drawable.btn_zyb_active,R.drawable.btn_fxtz_active,R.drawable.btn_jrylc_active,
							R.drawable.btn_shwst_active};
		mClassificationList = new ArrayList<Classification>();
		for (int i = 0; i < 7; i++) {
			mClassificationList.add(new Classification(cid[i],name[i],upPic_id[i],downPic_id[i]));
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_refresh:
				// The groups shown stay until the answer brings its own list (DATA_SUCC).
				page = 1;
				getXYZLData(mClassificationList.get(mRequestCode).getCid(),page,0);
				break;
			case R.id.btn_foot_home:
				finish();
				break;
			case R.id.btn_foot_personal:
				// The login state is read from shared preferences; when logged in, the personal
				// center receives mUser's uid.
				if (SharedPreferencesManage.getDataBoolean(mContext, "is_loGIN")) {
					mIntent = new Intent(XingYeSpecialColumnActivity.this, PersonalCenterActivity.class);
					mIntent.putExtra("uid",mUser.getUid());
					startActivity(mIntent);
				} else {
					mIntent = new Intent(XingYeSpecialColumnActivity.this, LoginActivity.class);
					startActivity(mIntent);
				}
				break;
			case R.id.btn_foot_more:
				mIntent = new Intent(XingYeSpecialColumnActivity.this, MoreActivity.class);
				startActivity(mIntent);
				break;
		}
	}
	
	/**
	 * Each call creates and shows a new dialog and stores it in mBarDialog; the handler cancels
	 * whichever dialog that field holds at the time.
	 */
	private void getXYZLData(final int _cid,final int _page,final int _limit){
		mBarDialog = new ProgressBarDialog.Builder(mContext).create();
		mBarDialog.show();
		new Thread(){
			public void run() {
				// The worker thread needs its own Looper because the success callback in getMart
				// can create a Toast on this thread. The looper is quit after the request, so
				// Looper.loop() runs what is queued and returns.
				Looper.prepare();
				try {
					HttpManager.getDataCenter().getXYZL(new IDataCenter.IDataCenterEvent() {
							@Override
							public void onDataRequestSucc(String jsonStr) {
								// Each success starts a new list. Groups from an earlier
								// category are never kept, and the adapter shown keeps its own.
								ArrayList<XYZL_Item> items = new ArrayList<XYZL_Item>();
								try {
									JSONObject result = new JSONObject(jsonStr);
									// A response counts as success only when it has a "result" key
									// and a code of 200; anything else, or unparsable JSON, leads
									// to DATA_FAIL.
									if (result.has("result") && result.getInt("code") == 200) {
										JSONArray jsonArray = result.optJSONArray("result");
										int jsonArray_size = jsonArray.length();
										for (int i = 0;i < jsonArray_size;i++) {
											JSONObject _jsonObject = jsonArray.optJSONObject(i);
											XYZL_Item mXyzl_Item = new XYZL_Item();
											mXyzl_Item.resolveJsonStr(_jsonObject);
											items.add(mXyzl_Item);
										}
										// The new list travels as msg.obj, so XYZLItemList is only
										// replaced on the main thread.
										mHandler.obtainMessage(DATA_SUCC, items).sendToTarget();
									} else {
										mHandler.sendEmptyMessage(DATA_FAIL);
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
						},HttpManager.HttpMethod.POST,mUser.getAccess_token(),_cid,_page,_limit);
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
	 * Loads one page of children for a single group. The group position travels in arg1 so the
	 * handler knows which XYZL_Item to extend.
	 */
	private void getMart(final int _cid,final int _page,final int _limit,final int _groupPosition) {
		mBarDialog = new ProgressBarDialog.Builder(mContext).create();
		mBarDialog.show();
		new Thread(){
			public void run() {
				Looper.prepare();
				try {
					HttpManager.getDataCenter().getMart(new IDataCenter.IDataCenterEvent() {
							@Override
							public void onDataRequestSucc(String jsonStr) {
								try {
									JSONObject result = new JSONObject(jsonStr);
									if (result.has("result") && result.getInt("code") == 200) {
										JSONArray jsonArray = result.optJSONArray("result");
										// An empty page means the group has no more entries. The
										// toast is shown from this worker thread, and UPDATA_FAIL
										// restores the list position.
										if (jsonArray.length() != 0) {
											mHandler.obtainMessage(UPDATA_CUSS, _groupPosition, 0, jsonArray).sendToTarget();
										} else {
											Toast.makeText(mContext, "没有更多数据了", Toast.LENGTH_SHORT).show();
											mHandler.sendEmptyMessage(UPDATA_FAIL);
										}
									} else {
										mHandler.sendEmptyMessage(UPDATA_FAIL);
									}
								} catch (JSONException e1) {
									mHandler.sendEmptyMessage(UPDATA_FAIL);
								}
							}
							@Override
							public void onDataRequestFail(int errorCode, String jsonStr) {
								mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
							}
						},HttpManager.HttpMethod.POST,mUser.getAccess_token(),_cid,_page,_limit);
				} catch (Exception e) {
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			};
		}.start();
	}
	
	/**
	 * Created on the main thread during construction, so handleMessage runs on the UI thread and
	 * can touch views and XYZLItemList.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DATA_SUCC:
					XYZLItemList = (ArrayList<XYZL_Item>) msg.obj;
					
					// Right after setAdapter no group is expanded yet, so the count read next
					// equals the number of groups, and the loop expands each one.
					elv_content.setAdapter(new ExpandableAdapter(mContext,XYZLItemList,mIOnChildClickListener));
					//尝试伸展
					int groudCount = elv_content.getCount();
	            	for(int i = 0;i < groudCount;i ++){
	            		elv_content.expandGroup(i);
	            	}
					break;
				case DATA_FAIL:
					break;
				case UPDATA_CUSS:
					// The new page is appended to the group given in arg1, and the adapter is
					// rebuilt. Only the updated group is expanded again, and selection moves to
					// the first new child: for page 3 that is child (3 - 1) * 4 = 8.
					XYZLItemList.get(msg.arg1).ResolveMoreData((JSONArray) msg.obj);
					elv_content.setAdapter(new ExpandableAdapter(mContext,XYZLItemList,mIOnChildClickListener));
					elv_content.expandGroup(upDataGroupPosition);
            		elv_content.setSelectedChild(upDataGroupPosition, (page - 1) * 4, true);
					break;
				case UPDATA_FAIL:
					// Nothing was added, so the group is expanded again and the child just before
					// the tapped last one is selected.
					elv_content.expandGroup(upDataGroupPosition);
            		elv_content.setSelectedChild(upDataGroupPosition, upDataChildPosition - 1, true);
					break;
				case MSG_CONNECT_ERROR:
					Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
					break;
			}
			// Runs after every message type, so the dialog shown for the request closes whether it
			// succeeded or not.
			mBarDialog.cancel();
		};
	};
	
	
	/**
	 * 创建扩展适配器
	 */
	class ExpandableAdapter extends BaseExpandableListAdapter {

		private ArrayList<XYZL_Item> mXYZLItemList = null;
		private LayoutInflater mInflater = null;
		private IOnChildClickListener mIOnChildClickListener = null;
		private Context mContext;
		List<Map<String, String>> groups;
		List<List<Map<String, String>>> childs;
		
		public ExpandableAdapter(Context context, ArrayList<XYZL_Item> _XYZLItemList, IOnChildClickListener _IOnChildClickListener) {
			this.mContext = context;
			this.mInflater = LayoutInflater.from(mContext);
			this.mXYZLItemList = _XYZLItemList;
			this.mIOnChildClickListener = _IOnChildClickListener;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {

			return mXYZLItemList.get(groupPosition).getSubclassList().get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions; hasStableIds returns false, so the list does not rely on
			// them across data changes.
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			final XYZL_Item.XYZL_Item_Subclass mXYZL_Item_Subclass = mXYZLItemList.get(groupPosition).getSubclassList().get(childPosition);
			// Child rows use a holder stored in the view tag, so recycled rows skip the
			// findViewById lookups.
			ChildHolder mChildHolder;
			if (null == convertView) {
				convertView = mInflater.inflate(R.layout.expandablelistview_child, null);
				mChildHolder = new ChildHolder();
				mChildHolder.ll_image = (LinearLayout) convertView.findViewById(R.id.ll_image);
				mChildHolder.ll_content = (LinearLayout) convertView.findViewById(R.id.ll_content);
				mChildHolder.ll_more = (LinearLayout) convertView.findViewById(R.id.ll_more);
				mChildHolder.ll_line_dashed = (LinearLayout) convertView.findViewById(R.id.ll_line_dashed);
				mChildHolder.tv_child_title = (TextView) convertView.findViewById(R.id.tv_child_title);
				mChildHolder.tv_child_content = (TextView) convertView.findViewById(R.id.tv_child_content);
				mChildHolder.tv_child_time = (TextView) convertView.findViewById(R.id.tv_child_time);
				mChildHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_child_img);
				convertView.setTag(mChildHolder);
			} else {
				mChildHolder = (ChildHolder) convertView.getTag();
			}
			mChildHolder.tv_child_title.setText(mXYZL_Item_Subclass.getTitle());
			mChildHolder.tv_child_content.setText(mXYZL_Item_Subclass.getContent());
			// Both colours are set explicitly because a recycled row may still carry the colour of
			// the entry it showed before.
			if (mXYZL_Item_Subclass.isIs_click()) {
				mChildHolder.tv_child_content.setTextColor(Color.GRAY);
			} else {
				mChildHolder.tv_child_content.setTextColor(Color.BLACK);
			}
			
			try {
				// A formatting error is only printed, and the rest of the row is still bound.
				mChildHolder.tv_child_time.setText(DateUtils.getFormatTime(String.valueOf(mXYZL_Item_Subclass.getTime())));
			} catch (Exception e) {
				e.printStackTrace();
			}
			String imgUrl = mXYZL_Item_Subclass.getImg_url().trim();
			// After trimming, an empty URL hides the image area; otherwise the image is loaded
			// asynchronously into the recycled ImageView.
			if (imgUrl.length() != 0) {
				//有图片
				mChildHolder.ll_image.setVisibility(View.VISIBLE);
				AsyncImageLoader.getImageLoader().loadBackground(mChildHolder.imageView,  imgUrl);
			} else {
				mChildHolder.ll_image.setVisibility(View.GONE);
			}
			
			convertView.setFocusable(false);
			// Visibility is reset on every bind because rows are recycled: only the last child of
			// a group shows the "more" row and hides the dashed separator.
			mChildHolder.ll_more.setVisibility(View.GONE);
			mChildHolder.ll_line_dashed.setVisibility(View.VISIBLE);
			if((childPosition + 1) == getChildrenCount(groupPosition)) {
				mChildHolder.ll_more.setVisibility(View.VISIBLE);
				mChildHolder.ll_line_dashed.setVisibility(View.GONE);
			}
			// A new listener is set on each bind so it captures this row's current group and child
			// positions rather than those of the row's previous use.
			mChildHolder.ll_more .setOnClickListener(new View.OnClickListener() {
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
			// Group views are inflated fresh on every call, and convertView is not reused.
			RelativeLayout mRelativeLayout = (RelativeLayout)mInflater.inflate(R.layout.expandablelistview_group, null);
			TextView textView = (TextView)mRelativeLayout.findViewById(R.id.tv_group_tilte);
			textView.setText(mXYZL_Item.getName());
			ImageView iv_group_icon = (ImageView)mRelativeLayout.findViewById(R.id.iv_group_icon);
			// The arrow drawable follows the expanded state, which the list passes in on each
			// redraw.
			if(!isExpanded){
				iv_group_icon.setBackgroundResource(R.drawable.btn_updown);
			}else{
				iv_group_icon.setBackgroundResource(R.drawable.btn_updown_active);
			}
			return mRelativeLayout;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children must be selectable for the list's onChildClick handler to receive taps.
			return true;
		}
		
		class ChildHolder {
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
}
