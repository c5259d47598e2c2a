/*
 * Shows a list of agency cards for one fixed category, where each card lists its items with links
 * to their content, an author profile and a longer list. onCreate takes the shared user from
 * MainActivity, wires the buttons, then calls getEXPERT, which shows a progress dialog and runs
 * the POST request on a worker thread. The worker parses the answer and posts one message to
 * mHandler. mHandler runs on the main thread, fills the ListView through AgencyBaseAdapter and
 * closes the dialog. The refresh button repeats the same request, and the bottom bar and list
 * footer open other screens.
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
import com.meldador.datacenter.IDataCenter;
import com.meldador.mode.Agency;
import com.meldador.mode.User;
import com.meldador.tools.AsyncImageLoader;
import com.meldador.tools.DateUtils;
import com.meldador.weibo.SharedPreferencesManage;
import com.meldador.widget.progressbar_dialog.ProgressBarDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgencyActivity extends Activity implements OnClickListener {
	
	private Button 									btn_back 			= null;
	private Button 									btn_refresh 		= null;
	private ListView 								lv_content 			= null;
	
	private Button 									btn_foot_home 		= null;
	private Button 									btn_foot_personal 	= null;
	private Button 									btn_foot_more 		= null;
	private TextView 								tv_more 			= null;
	
	private Intent 									mIntent				= null;
	private Context 								mContext			= null;
	private User 									mUser				= null;
	private View 									footView			= null;
	/**
	 * Category id sent with the request, and passed on as the "cid" extra when the full agency
	 * list is opened.
	 */
	private static final int 						CID					= 21;
	private ArrayList<Agency> 						agencyArray 		= new ArrayList<Agency>(); 
	private ProgressBarDialog 						mBarDialog 			= null;  
	/**
	 * Codes for the messages the worker thread posts to mHandler; after every case the handler
	 * cancels the progress dialog.
	 */
	private static final int DATA_SUCC		= 1;
	private static final int DATA_FAIL		= 2;
	private static final int MSG_CONNECT_ERROR     = 3;
	
	/**
	 * Built with no explicit looper, so it binds to the thread that creates the activity, the main
	 * thread, and runs every case there, where views may be touched.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DATA_SUCC:
				agencyArray = (ArrayList<Agency>) msg.obj;
				System.out.println("agencyArray.size() = " + agencyArray.size());
				// The footer link to the full list appears only when 10 or more agencies came
				// back. It is added before setAdapter because older platforms accept ListView
				// footers only before an adapter is set; a refresh's answer takes the old one away.
				lv_content.removeFooterView(footView);
				if(agencyArray.size() >= 10){
					System.out.println("agencyArray.size() = " + agencyArray.size());
					footView = LayoutInflater.from(mContext).inflate(R.layout.listview_footview, null);
					tv_more = (TextView) footView.findViewById(R.id.tv_more);
					tv_more.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mIntent = new Intent(AgencyActivity.this, AgencyListActivity.class);
							mIntent.putExtra("cid", CID);
							startActivity(mIntent);
						}
					});
					lv_content.addFooterView(footView);
				}
				
				// The adapter holds agencyArray itself; a refresh fills a new list, so this one
				// stays as shown until the answer's adapter replaces it.
				lv_content.setAdapter(new AgencyBaseAdapter(mContext, agencyArray));
				break;
			// A parse failure or a code other than 200 leaves the list as it was; only the dialog
			// is closed below.
			case DATA_FAIL:
				
				break;
			case MSG_CONNECT_ERROR:
				Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
				break;
			}
			mBarDialog.cancel();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agency);
		// Read once at creation. Its access token goes with each request and its uid opens the
		// personal center, so MainActivity must have set it before this screen starts.
		mUser 				= MainActivity.mUser;
		mContext			= this;
		initControls();
		getEXPERT(CID);
	}

	private void initControls() {
		btn_back 			= (Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_refresh 		= (Button)findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(this);
		btn_foot_home 		= (Button)findViewById(R.id.btn_foot_home);
		btn_foot_home.setOnClickListener(this);
		btn_foot_personal 	= (Button)findViewById(R.id.btn_foot_personal);
		btn_foot_personal.setOnClickListener(this);
		btn_foot_more 		= (Button)findViewById(R.id.btn_foot_more);
		btn_foot_more.setOnClickListener(this);
		lv_content 			= (ListView)findViewById(R.id.lv_content);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back://返回
			finish();
			break;
		case R.id.btn_refresh://刷新
			// A refresh starts a new list; each answer brings its own, and the shown adapter
			// keeps its own until the answer arrives.
			agencyArray = new ArrayList<Agency>();
			getEXPERT(CID);
			break;
		// Home only closes this screen, returning to whatever started it.
		case R.id.btn_foot_home:
			finish();
			break;
		case R.id.btn_foot_personal://个人中心
			// The login flag kept in shared preferences picks the target: when it is set, the
			// personal center opens for the current user's uid; otherwise the login screen opens.
			if(SharedPreferencesManage.getDataBoolean(mContext, "is_loGIN")){
				mIntent = new Intent(AgencyActivity.this, PersonalCenterActivity.class);
				mIntent.putExtra("uid", mUser.getUid());
				startActivity(mIntent);
			}else{
				mIntent = new Intent(AgencyActivity.this, LoginActivity.class);
				startActivity(mIntent);
			}
			break;
		case R.id.btn_foot_more:
			mIntent = new Intent(AgencyActivity.this, MoreActivity.class);
			startActivity(mIntent);
			break;
		}
	}
	
	
	/**
	 * 以下是给listviewd控件设置数据
	 */
	class AgencyBaseAdapter extends BaseAdapter{
		private Context 								mContext			= null;
		private LayoutInflater 							mInflater 			= null;
		/**
		 * The same list object the handler received; getCount and getView read it directly.
		 */
		private ArrayList<Agency> 						mAgencyArray		= null; 
		
		public AgencyBaseAdapter(Context _context, ArrayList<Agency> _agencyArray) {
			mContext 		= _context;
			mAgencyArray 	= _agencyArray;
			mInflater 		= LayoutInflater.from(_context);
		}
		
		@Override
		public int getCount() {
			return mAgencyArray.size();
		}

		@Override
		public Object getItem(int position) {
			return mAgencyArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is ignored, because item rows
			// are appended to ll_content_list below, and a recycled view would already hold
			// another card's rows.
			AgencyHolder mAgencyHolder = new AgencyHolder();
			convertView = mInflater.inflate(R.layout.agency_item, null);
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
				}
			});
			
			mAgencyHolder.iv_avatar 		= (ImageView)convertView.findViewById(R.id.iv_avatar);
			mAgencyHolder.ll_content_list 	= (LinearLayout)convertView.findViewById(R.id.ll_content_list);
			Agency mAgency	= mAgencyArray.get(position);
			// The URL is trimmed, so one made only of spaces counts as none: no image is loaded
			// and the avatar gets no click listener.
			String imgUrl	= mAgency.getAvaterUrl().trim();
			if(imgUrl.length() > 0){
				AsyncImageLoader.getImageLoader().loadBackground(mAgencyHolder.iv_avatar, imgUrl);
				mAgencyHolder.iv_avatar.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the profile for the uid of item 0, when there is one.
						if(mAgencyArray.get(position).getmAgencyItemList().isEmpty()) return;
						int uid = mAgencyArray.get(position).getmAgencyItemList().get(0).getUid();
						mIntent = new Intent(mContext, PersonalCenterActivity.class);
						mIntent.putExtra("uid", uid);
						startActivity(mIntent);
					}
				});
			}

			// Each item becomes one inflated sub-row in the card, in list order.
			ArrayList<Agency.AgencyItem> mAgencyItemList = mAgency.getmAgencyItemList();
			int mAgencyItemSize = mAgencyItemList.size();
			for(int i = 0; i < mAgencyItemSize; i++){
				// j is a final copy of i so that each row's listener keeps its own item index; the
				// listeners re-read mAgencyArray at position when clicked.
				final int j = i;
				View view = mInflater.inflate(R.layout.agency_item_item, null);
				LinearLayout ll_content = (LinearLayout)view.findViewById(R.id.ll_content);
				ll_content.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int id = mAgencyArray.get(position).getmAgencyItemList().get(j).getId();
						mIntent = new Intent(mContext, ContentActivity.class);
						mIntent.putExtra("id", id);
						startActivity(mIntent);
					}
				});
				TextView tv_name = (TextView)view.findViewById(R.id.tv_name);
				tv_name.setText(mAgencyItemList.get(i).getDname() + "：");
				tv_name.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int uid = mAgencyArray.get(position).getmAgencyItemList().get(0).getUid();
						mIntent = new Intent(mContext, PersonalCenterActivity.class);
						mIntent.putExtra("uid", uid);
						startActivity(mIntent);
					}
				});
				TextView tv_title = (TextView)view.findViewById(R.id.tv_title);
				tv_title.setText(mAgencyItemList.get(i).getTitle());
				TextView tv_time = (TextView)view.findViewById(R.id.tv_time);
				// add_time is converted to text before DateUtils formats it.
				tv_time.setText(DateUtils.getFormateData(mAgencyItemList.get(i).getAdd_time()+ ""));
				mAgencyHolder.ll_content_list.addView(view);
			}
			
			// The article-more link appears only when a card has exactly three items: a card with
			// 3 gets it, while one with 2 or 4 does not. The link opens ArticleListActivity with
			// the card id as "did" and the uid and name of the first item.
			if(mAgencyItemSize == 3){
				TextView tv = new TextView(mContext);
				tv.setPadding(0, 10, 0, 10);
				tv.setGravity(Gravity.RIGHT);
				tv.setText(R.string.article_more);
				tv.setTextColor(mContext.getResources().getColor(R.color.cornflowerblue));
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int id 		= mAgencyArray.get(position).getId();
						int uid 	= mAgencyArray.get(position).getmAgencyItemList().get(0).getUid();
						String name = mAgencyArray.get(position).getmAgencyItemList().get(0).getDname();
						
						mIntent = new Intent(AgencyActivity.this, ArticleListActivity.class);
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
		 * Holds the two views looked up for a row; it is created anew on each call and is never
		 * stored in a tag.
		 */
		class AgencyHolder{
			ImageView      iv_avatar			= null;
			LinearLayout   ll_content_list  = null;
		}
	}
	
	/**
	 * 从网络获取数据
	 */
	private void getEXPERT(final int _cid) {
		// Each call creates and shows a new dialog and stores it in mBarDialog, which the handler
		// cancels once the answer is handled.
		mBarDialog = new ProgressBarDialog.Builder(mContext).create();
		mBarDialog.show();
		
		new Thread() {
			public void run() {
				// Gives this worker thread a looper. It is quit after the request, so loop() runs
				// what is queued and returns.
				Looper.prepare();
				try {
					// The callback touches no views; it parses the answer and reports through
					// mHandler, which carries the result to the main thread.
					HttpManager.getDataCenter().getEXPERT(new IDataCenter.IDataCenterEvent() {						
						@Override
						public void onDataRequestSucc(String jsonStr) {
							JSONObject result;
							try {
								result = new JSONObject(jsonStr);
								// An answer counts only when it has a "result" key and code 200.
								// For example, code 200 with a result array of three objects gives
								// three Agency entries, while code 500 or a missing "result" sends
								// DATA_FAIL. A malformed body throws JSONException, which also
								// sends DATA_FAIL.
								if(result.has("result") && result.getInt("code") == 200){
									JSONArray jsonArray = result.optJSONArray("result");
									int size = jsonArray.length();
									ArrayList<Agency> agencies = new ArrayList<Agency>();
									for(int i = 0; i < size; i++){
										JSONObject json = jsonArray.optJSONObject(i);
										
										Agency mAgency = new Agency();
										mAgency.setId(json.optInt("id"));
										mAgency.setAvaterUrl(json.optString("images"));
										// The card's items are filled by Agency itself from the
										// object's "list" array.
										mAgency.ResolveJson(json.optJSONArray("list"));
										// This answer's own list, handed to the main thread in
										// DATA_SUCC.
										agencies.add(mAgency);
									}
									mHandler.obtainMessage(DATA_SUCC, agencies).sendToTarget();
									
								}else{
									mHandler.sendEmptyMessage(DATA_FAIL);
								}
							} catch (JSONException e) {
								mHandler.sendEmptyMessage(DATA_FAIL);
							}
						}
						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
						}
					}, HttpManager.HttpMethod.POST, mUser.getAccess_token(), _cid);
				} catch (Exception e) {
					// Any other failure while making the request, such as a missing user, is
					// reported as a connection error.
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
					e.printStackTrace();
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}	
	
}
