/*
 * Shows a list of content groups requested over HTTP, each expanded to show its entries. The last
 * entry of each group has a "more" row that fetches that group's next page. Requests run on
 * short-lived threads, which post their results as messages to mHandler. The handler alone swaps
 * or grows XYZLItemList, rebuilds the ExpandableAdapter and closes the progress dialog. The
 * adapter reads the same list the activity holds and calls back through mIOnChildClickListener
 * when a "more" row is tapped. Tapping an entry marks it read and opens ContentActivity with its
 * id, while the footer buttons finish, open the personal center or login, or open MoreActivity.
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

public class MarketDynamicsActivity extends Activity implements View.OnClickListener{
	private Button btn_back = null;//标题返回
	private Button btn_refresh = null;//刷新

	private Button btn_foot_home = null;//home
	private Button btn_foot_personal = null;//个人中心
	private Button btn_foot_more = null;//更多
	
	private ExpandableListView elv_content = null;
	
	private Intent mIntent = null;
	
	private Context mContext = null;
	private User mUser = null;
	/**
	 * Sent as cid for the first load and for refresh; a "more" request sends the tapped group's
	 * own cid instead.
	 */
	private static final int CID = 29;
    private static final int DATA_SUCC = 1;   // 获取数据成功
    private static final int DATA_FAIL = 2;   // 获取数据失败
    /**
     * Results of a "more" request; UPDATA_CUSS carries the group index in arg1 and the raw JSON
     * array in obj.
     */
    private static final int UPDATA_CUSS = 3;
    private static final int UPDATA_FAIL = 4;
    /**
     * Posted when the request itself fails or throws, which includes a null mUser, since the token
     * is read inside the try.
     */
    private static final int MSG_CONNECT_ERROR = 5;
    
    /**
     * The page of the last request: the first load and refresh use 1, a "more" request the tapped
     * group's next page.
     */
    private int page = 1;
    /**
     * Page size of the first load and refresh; the "more" path always asks for 4, which the page
     * arithmetic in OnMoreChildClickListener relies on.
     */
    private int limit = 4;
    
    private int tempgroupPosition = -1;
    
    /**
     * Group and child of the last tapped "more" row, kept so the handler can expand and scroll
     * back to them once the answer arrives.
     */
    private int upDataGroupPosition = 0;
	private int upDataChildPosition = 0;
	
    /**
     * Shared with the adapter by reference: the handler replaces it on a full load and grows one
     * group in place on a "more" load.
     */
    private ArrayList<XYZL_Item> XYZLItemList = new ArrayList<XYZL_Item>();
    private ProgressBarDialog mBarDialog = null;
    
    /**
     * Assigned in onCreate before the first request starts, so every adapter the handler builds
     * gets a non-null listener.
     */
    private IOnChildClickListener mIOnChildClickListener = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.market_dynamics);
		// The user comes from MainActivity's static field; its token goes with every request and
		// its uid goes to the personal center.
		mUser = MainActivity.mUser;
		mContext = this;
		initControls();
		
		mIOnChildClickListener = new IOnChildClickListener() {
			
			@Override
			public void OnMoreChildClickListener(int groupPosition, int childPosition) {
				int cid = XYZLItemList.get(groupPosition).getCid();
				tempgroupPosition = -1;
				upDataGroupPosition = groupPosition;
				upDataChildPosition = childPosition;
				// The next page of the tapped group: the pages of 4 it already holds, plus one. The
				// handler later selects child (page - 1) * 4, e.g. page 2 gives child 4.
				page = (XYZLItemList.get(groupPosition).getSubclassList().size() + 3) / 4 + 1;
				// 加载更多时每页固定取4条
				getMart(cid, page,
						4, groupPosition);
			}
			
			@Override
			public void OnContentChildClickListener(int groupPosition, int childPosition, View v) {
			}
		};
		
		getXYZLData(CID, page,
				limit);
	}
	
	private void initControls(){
		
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
		elv_content.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Grays the tapped view at once; setIs_click below keeps it gray when the row is
				// rebound later, since getChildView picks the color from that flag.
				TextView tv_child_content = (TextView) v.findViewById(R.id.tv_child_content);
				tv_child_content.setTextColor(Color.GRAY);
				
				XYZL_Item.XYZL_Item_Subclass mXYZL_Item_Subclass = XYZLItemList.get(groupPosition).getSubclassList().get(childPosition);
				mXYZL_Item_Subclass.setIs_click(true);
				
				int content_id = mXYZL_Item_Subclass.getId();
				Intent mIntent = new Intent(mContext, ContentActivity.class);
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
			page = 1;
			getXYZLData(CID, page,
					limit);
			break;
		case R.id.btn_foot_home://主页
			finish();
			break;
		case R.id.btn_foot_personal://个人中心
			// The login flag is read from shared preferences under this key; without it the user
			// is sent to LoginActivity instead.
			if (SharedPreferencesManage.getDataBoolean(mContext, "is_loGIN")) {
				mIntent = new Intent(this, PersonalCenterActivity.class);
				mIntent.putExtra("uid", mUser.getUid());
				startActivity(mIntent);
				
			}else{
				mIntent = new Intent(this, LoginActivity.class);
				startActivity(mIntent);
			}
			break;
		case R.id.btn_foot_more://更多
			mIntent = new Intent(this, MoreActivity.class);
			startActivity(mIntent);
			break;
		default:
			break;
		}
	}	
	
	/**
	 * Shows a progress dialog and runs the request on a new thread. Parsed groups go to a list of
	 * their own, which the handler message makes XYZLItemList; only the handler touches the views.
	 */
	private void getXYZLData(final int _cid, final int _page, final int _limit){
		mBarDialog = new ProgressBarDialog.Builder(mContext).create();
		mBarDialog.show();
		
   		new Thread(){
   			@Override
			public void run() {
   				// Gives this worker thread a Looper. After the request returns, the looper is quit,
   				// so loop() serves what is queued and the thread ends.
   				Looper.prepare();
				try {
					HttpManager.getDataCenter().getXYZL(new IDataCenter.IDataCenterEvent() {
						
						@Override
						public void onDataRequestSucc(String jsonStr) {
							try {
								JSONObject result = new JSONObject(jsonStr);
								// Only a body with a "result" key and code 200 counts; anything
								// else, or text that is not JSON, ends in DATA_FAIL, which just
								// closes the dialog.
								if (result.has("result") && result.getInt("code") == 200) {
									JSONArray jsonArray = result.optJSONArray("result");
									ArrayList<XYZL_Item> items = new ArrayList<XYZL_Item>();
									int jsonArray_size = jsonArray.length();
									for (int i = 0; i < jsonArray_size; i++) {
										
										JSONObject _jsonObject = jsonArray.optJSONObject(i);
										XYZL_Item mXyzl_Item = new XYZL_Item();
										mXyzl_Item.resolveJsonStr(_jsonObject);
										
										items.add(mXyzl_Item);
									}
									// The parsed list rides in msg.obj and becomes XYZLItemList
									// only on the handler's thread.
									mHandler.obtainMessage(DATA_SUCC, items).sendToTarget();
								}else{
									mHandler.sendEmptyMessage(DATA_FAIL);
								}
							} catch (JSONException e) {
								mHandler.sendEmptyMessage(DATA_FAIL);
								e.printStackTrace();
							}
						}
						
						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							// A transport failure shows the connect-error toast rather than
							// posting DATA_FAIL.
							mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
						}
					}, HttpManager.HttpMethod.POST, mUser.getAccess_token(), _cid, _page, _limit);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
   				Looper.myLooper().quitSafely();
   				Looper.loop();
            }
        }.start();
	}
	
	//刷新实时动态中的更多数据
	private void getMart(final int _cid, final int _page, final int _limit, final int _groupPosition){
		// Uses the same thread-and-handler pattern as getXYZLData, but the answer is posted raw
		// for the handler to merge into one group.
		mBarDialog = new ProgressBarDialog.Builder(mContext).create();
		mBarDialog.show();
		
   		new Thread(){
   			@Override
			public void run() {
   				// The Toast built on this thread in the empty case needs this thread to have a
   				// Looper.
   				Looper.prepare();
				try {
					HttpManager.getDataCenter().getMart(new IDataCenter.IDataCenterEvent() {
						
						@Override
						public void onDataRequestSucc(String jsonStr) {
							System.out.println("mart = " + jsonStr);
							try {
								JSONObject result = new JSONObject(jsonStr);
								if (result.has("result") && result.getInt("code") == 200) {
									JSONArray jsonArray = result.optJSONArray("result");
									
									// An empty page means the group has no more entries: a toast
									// is shown, then UPDATA_FAIL scrolls back.
									if (jsonArray.length() == 0) {
										Toast.makeText(mContext, "没有更多数据了", Toast.LENGTH_SHORT).show();
										mHandler.sendEmptyMessage(UPDATA_FAIL);
									}else{
										// arg1 tells the handler which group to extend; the JSON
										// is parsed later on the handler's thread by
										// ResolveMoreData.
										mHandler.obtainMessage(UPDATA_CUSS, _groupPosition, 0, jsonArray).sendToTarget();
									}
								}else{
									mHandler.sendEmptyMessage(UPDATA_FAIL);
								}
							} catch (JSONException e) {
								mHandler.sendEmptyMessage(UPDATA_FAIL);
							}
						}
						
						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
						}
					}, HttpManager.HttpMethod.POST, mUser.getAccess_token(), _cid, _page, _limit);
				} catch (Exception e) {
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
   				
   				Looper.myLooper().quitSafely();
   				Looper.loop();
            }
        }.start();
	}

	/**
	 * Created during construction, so it runs on the activity's main thread, where all view and
	 * list changes happen; each message, whatever its code, ends by closing the latest mBarDialog.
	 */
	private Handler mHandler = new Handler(){

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DATA_SUCC:
				XYZLItemList = (ArrayList<XYZL_Item>) msg.obj;
				elv_content.setAdapter(new ExpandableAdapter(mContext, XYZLItemList, mIOnChildClickListener));
				
				// No group is expanded yet when the count is read here, once, so it covers the
				// groups and each of them ends up expanded.
				int groudCount = elv_content.getCount();
				for (int i = 0; i < groudCount; i++) {
					elv_content.expandGroup(i);
				}
				
				break;
			case DATA_FAIL:
				
				break;
			case UPDATA_CUSS:
				XYZLItemList.get(msg.arg1).ResolveMoreData((JSONArray) msg.obj);
				// A new adapter starts with every group collapsed, so only the updated group is
				// expanded again below.
				elv_content.setAdapter(new ExpandableAdapter(mContext, XYZLItemList, mIOnChildClickListener));
				
				System.out.println("tempgroupPosition =" + tempgroupPosition);
				elv_content.expandGroup(upDataGroupPosition);
				// Scrolls to the first child of the new page; for example, page 3 selects child 8.
				elv_content.setSelectedChild(upDataGroupPosition, (page - 1) * 4, true);
				
				break;
			case UPDATA_FAIL:
				elv_content.expandGroup(upDataGroupPosition);
				// Selects the child just before the one whose "more" row was tapped, so the view
				// stays near where it was.
				elv_content.setSelectedChild(upDataGroupPosition, upDataChildPosition - 1, true);
				break;
			case MSG_CONNECT_ERROR:
				Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			mBarDialog.cancel();
		}
	};
	
	/**
	 * Exposes XYZLItemList as groups, with each group's subclass list as its children. Positions
	 * double as ids, and hasStableIds reports false.
	 */
	class ExpandableAdapter extends BaseExpandableListAdapter{

		private Context mContext;
		private ArrayList<XYZL_Item> mXYZLItemList = null;
		private LayoutInflater mInflater = null;
		private IOnChildClickListener mIOnChildClickListener = null;
		
		public ExpandableAdapter(Context context, ArrayList<XYZL_Item> _XYZLItemList, IOnChildClickListener _IOnChildClickListener){
			this.mContext = context;
			this.mInflater = LayoutInflater.from(mContext);
			this.mXYZLItemList = _XYZLItemList;
			this.mIOnChildClickListener = _IOnChildClickListener;
		}
		
		
		List<Map<String, String>> groups;
		List<List<Map<String, String>>> childs;
		
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mXYZLItemList.get(groupPosition).getSubclassList().get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			//用于设置二级列表中的每一项
			ChildHolder mChildHolder = null;
			
			final XYZL_Item.XYZL_Item_Subclass mXYZL_Item_Subclass = mXYZLItemList.get(groupPosition).getSubclassList().get(childPosition);
			
			
			// A new row looks up its views once into a ChildHolder stored as the tag; a recycled
			// row gets them back from the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.expandablelistview_child, null);//二级列表的布局
				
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
			}else {
				mChildHolder = (ChildHolder) convertView.getTag();
			}
			
			mChildHolder.tv_child_title.setText(mXYZL_Item_Subclass.getTitle());
			mChildHolder.tv_child_content.setText(mXYZL_Item_Subclass.getContent());
			
			// Both colors are set because a recycled row keeps whatever color the previous child
			// left on it.
			if (mXYZL_Item_Subclass.isIs_click()) {
				mChildHolder.tv_child_content.setTextColor(Color.GRAY);
			} else {
				mChildHolder.tv_child_content.setTextColor(Color.BLACK);
			}
			
			// A time that fails to format is only logged, and the rest of the row is still filled
			// in.
			try {
				mChildHolder.tv_child_time.setText(DateUtils.getFormatTime(String.valueOf(mXYZL_Item_Subclass.getTime())));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			String imgUrl = mXYZL_Item_Subclass.getImg_url().trim();
			
			System.out.println("imgUrl = " + imgUrl);
			// An image row shows only for a non-blank URL; for example, "  " trims to empty and
			// hides the row.
			if (imgUrl.length() != 0) {
				mChildHolder.ll_image.setVisibility(View.VISIBLE);
				AsyncImageLoader.getImageLoader().loadBackground(mChildHolder.imageView, imgUrl);
			}else{
				mChildHolder.ll_image.setVisibility(View.GONE);
			}
			convertView.setFocusable(false);
			// The "more" row and the dashed line are reset on every bind, since a recycled view
			// may come from a group's last child.
			mChildHolder.ll_more.setVisibility(View.GONE);
			mChildHolder.ll_line_dashed.setVisibility(View.VISIBLE);
			// 组内最后一项显示“更多”
			if (childPosition + 1 == getChildrenCount(groupPosition)) {
				
				mChildHolder.ll_more.setVisibility(View.VISIBLE);
				mChildHolder.ll_line_dashed.setVisibility(View.GONE);
				
			}
			
			
			// The listener is set again on every bind so it captures this row's current group and
			// child positions.
			mChildHolder.ll_more.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mIOnChildClickListener.OnMoreChildClickListener(groupPosition, childPosition);
				}
			});
			return convertView;//添加每行数据后的view
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			//用于获取每一项组下的多少项内容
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
			//用于设置一级列表中的每一项
			XYZL_Item mXYZL_Item = mXYZLItemList.get(groupPosition);
			
			// Inflates a fresh group row on each call without reusing convertView; the icon shows
			// whether the group is expanded or collapsed.
			RelativeLayout mRelativeLayout = (RelativeLayout)mInflater.inflate(R.layout.expandablelistview_group, null);
			TextView textView = (TextView) mRelativeLayout.findViewById(R.id.tv_group_tilte);
			textView.setText(mXYZL_Item.getName());
			
			ImageView iv_group_icon = (ImageView) mRelativeLayout.findViewById(R.id.iv_group_icon);
			
			if (!isExpanded) {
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
			return true;
		}
		
		/**
		 * Caches the child row's views so findViewById runs once per inflated row.
		 */
		final class ChildHolder{
			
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
