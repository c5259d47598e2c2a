/*
 * Shows the agencies for CID 20 as a list, each with an avatar and its articles, and opens fuller
 * lists, articles and profiles from it. onCreate builds the controls and starts the first request,
 * and the refresh button starts another. getEXPERT shows a progress dialog and runs a POST request
 * on a worker thread. The request's callback parses the JSON into a new Agency list and posts it
 * to mHandler. On the UI thread, mHandler swaps that list into agencyArray, rebuilds the footer
 * and a fresh AgencyBaseAdapter, and dismisses the dialog for each message it gets.
 */
package com.meldador.acticity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldador.R;
import com.meldador.datacenter.HttpManager;
import com.meldador.datacenter.HttpManager.HttpMethod;
import com.meldador.datacenter.IDataCenter.IDataCenterEvent;
import com.meldador.mode.Agency;
import com.meldador.mode.Agency.AgencyItem;
import com.meldador.mode.User;
import com.meldador.tools.AsyncImageLoader;
import com.meldador.tools.DateUtils;
import com.meldador.weibo.SharedPreferencesManage;
import com.meldador.widget.progressbar_dialog.ProgressBarDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**机构
 *
 */
public class ExpertsSeeCityActivity extends Activity implements OnClickListener{

	/** 界面控件*/
	private Button btn_back = null;
	/** 界面控件 刷新*/
	private Button btn_refresh = null;
	/** 界面控件 */
	private ListView lv_content = null;
	/** 界面控件 */
	private Button btn_foot_home = null;
	private Button btn_foot_personal = null;
	private Button btn_foot_more = null;
	
	/** 底部更多按钮 */
	private TextView tv_more = null;
	
	/** 更新页面*/
	private static final int DATA_SUCC = 1;
	/**
	 * mHandler has no case for DATA_FAIL, so that message only dismisses the progress dialog,
	 * while MSG_CONNECT_ERROR also shows a toast.
	 */
	private static final int DATA_FAIL = 2;
	private static final int MSG_CONNECT_ERROR = 3;
	private static final int UPDATA_SUCC = 4;
	private static final int UPDATA_FAIL = 5;
	/** 页面跳转 */
	private Intent mIntent = null;
	
	/** 公用 */
	private Context mContext = null;
	/**
	 * Taken from MainActivity.mUser in onCreate. Its access token goes with each request, and its
	 * uid goes to the personal center.
	 */
	private User mUser = null; 
	/**
	 * Holds the list behind the current adapter. Refresh and DATA_SUCC replace it whole rather
	 * than adding to it.
	 */
	private ArrayList<Agency> agencyArray = new ArrayList<Agency>();
	/**
	 * A new dialog is made for each request and this field then points to it. mHandler cancels
	 * whichever dialog the field holds at that moment.
	 */
	private ProgressBarDialog mBarDialog = null;
	
	/**
	 * Null until the first answer with ten or more agencies. It is kept so the next answer can
	 * remove it before deciding again.
	 */
	private View footView = null; 
	
	private int page = 1;
	private int limit = 4;
	
	/** cache cid */
	private final static int CID = 20;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.experts_see_city);
		// MainActivity must already have set its user, because getEXPERT reads the access token
		// from it.
		mUser = MainActivity.mUser;
		mContext = this;
		initControls();
		getEXPERT(CID);
	}
	/** 初始化界面控件 **/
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
		lv_content = (ListView) findViewById(R.id.lv_content);
	}
	/*
	 *   界面控件监听
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_refresh:
			// A new list before re-requesting; each answer brings its own list, and the shown
			// adapter keeps its own until the answer arrives.
			agencyArray = new ArrayList<Agency>();
			getEXPERT(CID);
			break;
		case R.id.btn_foot_home:
			finish();
			break;
		case R.id.btn_foot_personal:
			// The login flag comes from shared preferences. When it is set, the profile opened is
			// the current user's uid.
			if(SharedPreferencesManage.getDataBoolean(mContext, "is_loGIN")) {
				mIntent = new Intent(this, PersonalCenterActivity.class);
				mIntent.putExtra("uid", mUser.getUid());
				startActivity(mIntent);
			} else {
				mIntent = new Intent(this, LoginActivity.class);
				startActivity(mIntent);
			}
			break;
		case R.id.btn_foot_more:
			mIntent = new Intent(this, MoreActivity.class);
			startActivity(mIntent);
			break;
		}
	}
	
	private void getEXPERT(final int _cid) {
		// The dialog is built and shown on the UI thread before the worker starts, so it exists
		// before any message can reach mHandler.
		mBarDialog = new ProgressBarDialog.Builder(mContext).create();
		mBarDialog.show();
		new Thread() {

			@Override
			public void run() {
				// Looper.prepare gives this worker thread its own message queue, so code on it
				// that needs a Looper can create handlers. The looper is quit after the
				// request, so Looper.loop serves what is queued and returns, ending the thread.
				Looper.prepare();
				try {
					// Each outcome is reported to mHandler as a message, because views may only be
					// touched on the UI thread.
					HttpManager.getDataCenter().getEXPERT(new IDataCenterEvent() {

						@Override
						public void onDataRequestSucc(String jsonStr) {
							try {
								JSONObject result = new JSONObject(jsonStr);
								// A missing result key, a code other than 200, or a missing or
								// non-numeric code all end in DATA_FAIL. In the last case getInt
								// throws, and the catch below handles it.
								if (!result.has("result")) {
									mHandler.sendEmptyMessage(DATA_FAIL);
								} else if (result.getInt("code") == 200) {
									JSONArray jsonArray = result.optJSONArray("result");
									JSONObject json = null;
									Agency mAgency = null;
									ArrayList<Agency> agencies = new ArrayList<Agency>();
									
									int size = jsonArray.length();
									for(int i = 0; i < size; i++) {
										json = jsonArray.optJSONObject(i);
										mAgency = new Agency();
										// optInt and optString fall back to defaults instead of
										// throwing, so an entry with missing keys still yields an
										// Agency.
										mAgency.setId(json.optInt("id"));
										mAgency.setAvaterUrl(json.optString("images"));
										System.out.println("json.optJSONArray() = " + json.optJSONArray("list"));
										mAgency.ResolveJson(json.optJSONArray("list"));
										
										// This answer's own list, handed to the UI thread in
										// DATA_SUCC, so no shown or later list is filled here.
										agencies.add(mAgency);
									}
									
									mHandler.obtainMessage(DATA_SUCC, agencies).sendToTarget();
								} else {
									mHandler.sendEmptyMessage(DATA_FAIL);
								}
							} catch (JSONException e) {
								mHandler.sendEmptyMessage(DATA_FAIL);
							}
						}

						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							// Transport failures become connection errors, which show a toast. The
							// error code and body are not used.
							mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
						}
						
					}, HttpMethod.POST, mUser.getAccess_token(), _cid);
				} catch (Exception e) {
					// This also covers failures thrown while the request is being started, such as
					// reading the access token.
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
					e.printStackTrace();
				}
				
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}
	
	/**
	 * 数据请求返回处理
	 */
	private Handler mHandler = new Handler() {

		// The no-argument constructor runs while the activity is constructed, which binds the
		// handler to the main looper, so handleMessage runs on the UI thread. msg.obj is the
		// ArrayList built in the callback, which is why the cast is unchecked.
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case DATA_SUCC:
				agencyArray = (ArrayList<Agency>) msg.obj;
				// The "more" footer appears only when ten or more agencies came back. Its click
				// opens the full list for the same CID. A refresh's answer takes the old one away.
				lv_content.removeFooterView(footView);
				// For example, 12 agencies add a footer, while 9 leave none, since the old footer
				// was already removed.
				if(agencyArray.size() >= 10) {
					footView = LayoutInflater.from(mContext).inflate(R.layout.listview_footview, null);
					tv_more = (TextView) footView.findViewById(R.id.tv_more);
					tv_more.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mIntent = new Intent(ExpertsSeeCityActivity.this, AgencyListActivity.class);
							mIntent.putExtra("cid", CID);
							startActivity(mIntent);
						}
					});
					lv_content.addFooterView(footView);
				}
				
				// Each answer gets a fresh adapter over its own list, so a refresh replaces the
				// rows rather than appending to them.
				lv_content.setAdapter(new AgencyBaseAdapter(mContext, agencyArray));
				break;
			case MSG_CONNECT_ERROR:
				Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
				break;
			}

			// Reached for every message, including DATA_FAIL, which has no case of its own.
			mBarDialog.cancel();
		}
		
	};
	
	/**
	 * agencyBaseAdapter适配器
	 * */
	class AgencyBaseAdapter extends BaseAdapter{
		
		/**
		 * Shadows the activity's mContext and holds the context passed to the constructor.
		 */
		private Context mContext = null;
		private LayoutInflater mInflater = null;
		private ArrayList<Agency> mAgencyArray = null;
		
		/** 适配器构造方法
		 * @param _context
		 * @param _agencyArray
		 */
		public AgencyBaseAdapter(Context _context, ArrayList<Agency> _agencyArray){
			mContext = _context;
			// The adapter keeps the list it was given, not the agencyArray field, so assigning a
			// new list to that field does not change the rows shown.
			mAgencyArray = _agencyArray;
			mInflater = LayoutInflater.from(_context);
		}
		
		/*
		 *   获取Agyncy的数量
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			return mAgencyArray.size();
		}

		/*
		 *   根据所在集合位置提取条目
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return mAgencyArray.get(position);
		}

		/*
		 *   获取条目Id
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			// The position doubles as the id, and the agencies' own ids are not used here.
			return position;
		}

		/*
		 *   每个条目显示的头像及文章列表
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused. The holder only
			// groups the two views found below.
			AgencyHolder mAgencyHolder = new AgencyHolder();
			convertView = mInflater.inflate(R.layout.agency_item, null);
			// Gives the row an empty click listener, so tapping it outside its inner views does
			// nothing.
			convertView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
			mAgencyHolder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			mAgencyHolder.ll_content_list = (LinearLayout) convertView.findViewById(R.id.ll_content_list);
			
			Agency mAgency = mAgencyArray.get(position);
			String imgUrl = mAgency.getAvaterUrl().trim();
			// When the trimmed url is empty, neither the avatar image nor its click listener is
			// set.
			if(imgUrl.length() > 0) {
				AsyncImageLoader.getImageLoader().loadBackground(mAgencyHolder.iv_avatar, imgUrl);
				mAgencyHolder.iv_avatar.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The avatar opens the profile of the first article's author, if it has one.
						if(mAgencyArray.get(position).getmAgencyItemList().isEmpty()) return;
						int uid = mAgencyArray.get(position).getmAgencyItemList().get(0).getUid();
						mIntent = new Intent(mContext, PersonalCenterActivity.class);
						mIntent.putExtra("uid", uid);
						startActivity(mIntent);
					}
				});
			}
			
			ArrayList<AgencyItem> mAgencyItemList = mAgency.getmAgencyItemList();
			final int mAgencyItemSize = mAgencyItemList.size();
			for(int i = 0; i < mAgencyItemSize; i++) {
				// j copies i because the anonymous listener needs a final value, and each child
				// keeps its own article index.
				final int j = i;
				View child = mInflater.inflate(R.layout.agency_item_item, null);
				LinearLayout ll_content = (LinearLayout) child.findViewById(R.id.ll_content);
				ll_content.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Looks up the agency through position at click time, then opens the
						// article with that item's id.
						int id = mAgencyArray.get(position).getmAgencyItemList().get(j).getId();
						Intent mIntent = new Intent(mContext, ContentActivity.class);
						mIntent.putExtra("id", id);
						startActivity(mIntent);
					}
				});
				TextView tv_name = (TextView) child.findViewById(R.id.tv_name);
				tv_name.setText(mAgencyItemList.get(i).getDname() + "：");
				tv_name.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Uses the uid of the agency's first item, whichever row j was tapped.
						int uid = mAgencyArray.get(position).getmAgencyItemList().get(0).getUid();
						mIntent = new Intent(mContext, PersonalCenterActivity.class);
						mIntent.putExtra("uid", uid);
						startActivity(mIntent);
					}
				});
				TextView tv_title = (TextView) child.findViewById(R.id.tv_title);
				tv_title.setText(mAgencyItemList.get(i).getTitle());
				TextView tv_time = (TextView) child.findViewById(R.id.tv_time);
				// add_time is turned into a string before DateUtils formats it.
				tv_time.setText(DateUtils.getFormateData(String.valueOf(mAgencyItemList.get(i).getAdd_time())));
				mAgencyHolder.ll_content_list.addView(child);
			}
			
			// Only exactly three items add the right-aligned more link. Two items or four items
			// add none.
			if(mAgencyItemSize == 3) {
				TextView tv = new TextView(mContext);
				tv.setPadding(0, 10, 0, 10);
				tv.setGravity(Gravity.RIGHT);
				tv.setText(R.string.article_more);
				tv.setTextColor(mContext.getResources().getColor(R.color.cornflowerblue));
				tv.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Passes the agency id as did, along with the first item's name and uid,
						// to ArticleListActivity.
						int id = mAgencyArray.get(position).getId();
						String name = mAgencyArray.get(position).getmAgencyItemList().get(0).getDname();
						int uid = mAgencyArray.get(position).getmAgencyItemList().get(0).getUid();
						Intent mIntent = new Intent(ExpertsSeeCityActivity.this, ArticleListActivity.class);
						mIntent.putExtra("uid", uid);
						mIntent.putExtra("did", id);
						mIntent.putExtra("name", name);
						startActivity(mIntent);
					}
				});
				mAgencyHolder.ll_content_list.addView(tv);
			}
			
			return convertView;
		}
		
		/**
		 * Groups the two views a row needs, and it is not attached to the row as a tag.
		 */
		class AgencyHolder {
			ImageView iv_avatar = null;
			LinearLayout ll_content_list = null;
		}
	}
}
