/*
 * Shows the grouped articles of category CID. onCreate wires the buttons and calls getEXPERT,
 * which opens a progress dialog and runs the request on a worker thread. The worker parses the
 * JSON into Agency objects and posts them to mHandler, which runs on the main thread. The handler
 * replaces agencyArray, rebuilds the footer and sets a fresh AgencyBaseAdapter. Each row's avatar,
 * names, titles and "more" link start other activities with ids read from the Agency at that row.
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

/**
 * 交易心得
 */
public class TransactionFeelingsActivity extends Activity implements OnClickListener{
	
	/**
	 * The same id is sent with the request and handed to AgencyListActivity as the footer's "cid"
	 * extra.
	 */
	private static final int CID = 32;//交易心得分类ID
	/**
	 * These are the msg.what values that mHandler switches on; the worker thread sends them and
	 * the main thread acts on them.
	 */
	private static final int MSG_CONNECT_ERROR = 3;					//网络异常
	private static final int DATA_SUCC = 1;							//数据获取成功
	private static final int DATA_FAIL = 2;							//数据获取失败
	private static final int UPDATA_SUCC = 4;						//数据更新成功
	private static final int UPDATA_FAIL = 5;						//没有更多数据
	
	private Button btn_back = null;									//返回
	private Button btn_refresh = null;								//刷新
	private ListView lv_content = null;
	private Button btn_foot_home = null;							//主页
	private Button btn_foot_personal = null;						//个人中心
	private Button btn_foot_more = null;							//更多
	private TextView tv_more = null;								//更多
	private View footView = null;									//更多 footer
	private Intent mIntent = null;		
	private Context mContext = null;
	private User mUser = null;
	/**
	 * Holds the list that DATA_SUCC delivered last; the adapter is given this same reference.
	 */
	private ArrayList<Agency> agencyArray = new ArrayList<Agency>();
	private ProgressBarDialog mBarDialog = null;
	
	/**
	 * page and limit are used only for the scroll position after UPDATA_SUCC: with page 1 and
	 * limit 4 it is (1-1)*4 = 0, the top of the list.
	 */
	private int page = 1;
	private int limit = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_feelings);
		// mUser is read from MainActivity's static field; the request and the personal-center
		// button both call methods on it, so it must be set before this activity starts.
		mUser = MainActivity.mUser;
		mContext = this;
		initControls();
		getEXPERT(CID);
	}

	private void initControls() {
		btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_refresh = (Button)findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(this);
		btn_foot_home = (Button)findViewById(R.id.btn_foot_home);
		btn_foot_home.setOnClickListener(this);
		btn_foot_personal = (Button)findViewById(R.id.btn_foot_personal);
		btn_foot_personal.setOnClickListener(this);
		btn_foot_more = (Button)findViewById(R.id.btn_foot_more);
		btn_foot_more.setOnClickListener(this);
		lv_content = (ListView)findViewById(R.id.lv_content);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_refresh:
			// A refresh starts a new list; each answer brings its own, and the shown adapter
			// keeps its own until the answer arrives.
			agencyArray = new ArrayList<Agency>();
			getEXPERT(CID);
			break;
		case R.id.btn_foot_home:
			finish();
			break;
		case R.id.btn_foot_personal:
			// Reads the stored login flag: logged-in users go to their own personal center with
			// their uid, others go to the login screen.
			if(SharedPreferencesManage.getDataBoolean(mContext, "is_loGIN")){
				mIntent = new Intent(TransactionFeelingsActivity.this,PersonalCenterActivity.class);
				mIntent.putExtra("uid", mUser.getUid());
				startActivity(mIntent);
			}else{
				mIntent = new Intent(TransactionFeelingsActivity.this,LoginActivity.class);
				startActivity(mIntent);
			}
			break;
		case R.id.btn_foot_more:
			mIntent = new Intent(TransactionFeelingsActivity.this,MoreActivity.class);
			startActivity(mIntent);
			break;
		}
	}
	
	/**
	 * Built during field initialisation without a Looper argument, so it binds to the thread that
	 * creates the activity, the main thread; posting to it is how worker results reach the views.
	 */
	private Handler mHandler = new Handler(){
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CONNECT_ERROR:
				Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
				break;
			case DATA_SUCC:
				agencyArray = (ArrayList<Agency>) msg.obj;
				// The footer linking to the full list for CID is added only when 10 or more
				// groups came back. With fewer the list has no footer. A refresh's answer takes the
				// old one away.
				lv_content.removeFooterView(footView);
				if(agencyArray.size()>=10){
					footView = LayoutInflater.from(mContext).inflate(R.layout.listview_footview, null);
					tv_more = (TextView)footView.findViewById(R.id.tv_more);
					tv_more.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mIntent = new Intent(TransactionFeelingsActivity.this,AgencyListActivity.class);
							mIntent.putExtra("cid", CID);
							startActivity(mIntent);
						}
					});
					lv_content.addFooterView(footView);//参数值将作为footview在lv的底部显示出来
				}
				// A new adapter is set each time rather than notifying the old one, so the list is
				// redrawn from the delivered batch.
				lv_content.setAdapter(new AgencyBaseAdapter(mContext, agencyArray));
				
				break;
			// Nothing is shown for a bad answer, but the dialog is still closed after the switch.
			case DATA_FAIL:
				
				break;
			case UPDATA_SUCC:
				lv_content.setAdapter(new AgencyBaseAdapter(mContext, agencyArray));
				// With the fixed page 1 this selects position 0.
				lv_content.setSelection((page -1) * limit);
				break;
				
			case UPDATA_FAIL:
				Toast.makeText(mContext, "没有更多数据了", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			// Runs after every message type, the failure ones included, so each request's dialog
			// closes once its single reply message has been handled.
			mBarDialog.cancel();
		};
	};
	
	//获取数据
	private void getEXPERT(int _cid) {
		// Each call creates a new dialog and stores it in mBarDialog, which is the one the handler
		// cancels.
		mBarDialog = new ProgressBarDialog.Builder(mContext).create();
		mBarDialog.show();
		new Thread() {
			public void run() {
				// Gives the worker thread a Looper, so code run inside the request on this thread
				// can use one.
				Looper.prepare();
				try {
					HttpManager.getDataCenter().getEXPERT(new IDataCenter.IDataCenterEvent() {

						public void onDataRequestSucc(String jsonStr) {

							try {
								System.out.println("TransactionFeelingsActivity = " + jsonStr);
								JSONObject result = new JSONObject(jsonStr);
								// The answer must carry a "result" key and code 200; if "code" is
								// missing, getInt throws JSONException, which also ends in
								// DATA_FAIL.
								if (result != null && result.has("result")) {
									
									if (result.getInt("code") == 200) {
										
										JSONArray jsonArray = result.optJSONArray("result");
										int size = jsonArray.length();
										ArrayList<Agency> agencies = new ArrayList<Agency>();
										for (int i = 0; i < size; i++) {
											
											JSONObject json = jsonArray.optJSONObject(i);
											Agency mAgency = new Agency();
											// Each array element provides "id", "images" and a
											// "list" array, which Agency turns into its items.
											mAgency.setId(json.optInt("id"));
											mAgency.setAvaterUrl(json.optString("images"));
											mAgency.ResolveJson(json.optJSONArray("list"));
											agencies.add(mAgency);
										}
										
										// The whole batch goes to the main thread in this message,
										// so the handler builds the adapter from the complete list.
										mHandler.obtainMessage(DATA_SUCC, agencies).sendToTarget();
									} else {
										mHandler.sendEmptyMessage(DATA_FAIL);
									}
								} else {
									mHandler.sendEmptyMessage(DATA_FAIL);
								}
							} catch (JSONException e) {
								mHandler.sendEmptyMessage(DATA_FAIL);
							}
						}

						// A transport failure shows the connection-error toast instead of an empty
						// list.
						public void onDataRequestFail(int errorCode, String jsonStr) {
							mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
						}
					}, HttpManager.HttpMethod.POST, mUser.getAccess_token(), _cid);
				} catch (Exception e) {
					// An exception thrown while starting the request takes the same
					// connection-error path.
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
					e.printStackTrace();
				}
				// The quit is requested before loop starts, so loop returns once the messages
				// already due are handled and the thread can end.
				Looper.myLooper().quitSafely();
				Looper.loop();
			};
		}.start();
	}
	
	/**
	 * Shows the list it was given: count and items come straight from that list, and an item's id
	 * is its position.
	 */
	class AgencyBaseAdapter extends BaseAdapter{
		
		private Context mContext = null;
		private LayoutInflater mInflater = null;
		private ArrayList<Agency> mAgencyArray = null;
		
		public AgencyBaseAdapter(Context _context, ArrayList<Agency> _agencyArray){
			mContext = _context;
			mAgencyArray = _agencyArray;
			mInflater = LayoutInflater.from(_context);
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row and fills ll_content_list with one child view per
			// AgencyItem of the group.
			AgencyHolder mAgencyHolder = new AgencyHolder();
			View view = mInflater.inflate(R.layout.agency_item, null);
			// The row takes clicks but does nothing with them; navigation is on its inner views.
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
			mAgencyHolder.iv_avatar = (ImageView)view.findViewById(R.id.iv_avatar);
			mAgencyHolder.ll_content_list = (LinearLayout)view.findViewById(R.id.ll_content_list);
			
			Agency mAgency = mAgencyArray.get(position);
			// A blank URL leaves the avatar unloaded and without a click listener.
			String imgUrl = mAgency.getAvaterUrl().trim();
			if(imgUrl.length() > 0){
				AsyncImageLoader.getImageLoader().loadBackground(mAgencyHolder.iv_avatar, imgUrl);
				mAgencyHolder.iv_avatar.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The avatar opens the personal center of the group's first item, so the
						// whole group is shown under that one uid; a group without items has none.
						if(mAgencyArray.get(position).getmAgencyItemList().isEmpty()) return;
						int uid = mAgencyArray.get(position).getmAgencyItemList().get(0).getUid();
						mIntent = new Intent(mContext,PersonalCenterActivity.class);
						mIntent.putExtra("uid", uid);
						startActivity(mIntent);
					}
				});
				
			}
			ArrayList<Agency.AgencyItem> mAgencyItemList = mAgency.getmAgencyItemList();
			final int mAgencyItemSize = mAgencyItemList.size();
			for(int i = 0; i < mAgencyItemSize; i++){
				View child = mInflater.inflate(R.layout.agency_item_item, null);
				// A final copy of i, so each child's listener opens the item it was built for.
				final int j =i;
				LinearLayout ll_content = (LinearLayout)child.findViewById(R.id.ll_content);	
				ll_content.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Opens the item's article in ContentActivity under the extra "id".
						int id = mAgencyArray.get(position).getmAgencyItemList().get(j).getId();
						mIntent = new Intent(mContext, ContentActivity.class);
						mIntent.putExtra("id", id);
						startActivity(mIntent);
					}
				});
				TextView tv_name = (TextView)child.findViewById(R.id.tv_name);
				tv_name.setText(mAgencyItemList.get(i).getDname()+"：");
				// Every name in a group opens the uid of the group's first item, not the item on
				// that line.
				tv_name.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int uid = mAgencyArray.get(position).getmAgencyItemList().get(0).getUid();
						mIntent = new Intent(mContext, PersonalCenterActivity.class);
						mIntent.putExtra("uid", uid);
						startActivity(mIntent);
					}
				});
				TextView tv_title = (TextView)child.findViewById(R.id.tv_title);
				tv_title.setText(mAgencyItemList.get(i).getTitle());
				TextView tv_time = (TextView)child.findViewById(R.id.tv_time);
				// add_time is turned into a string before DateUtils formats it for display.
				tv_time.setText(DateUtils.getFormateData(mAgencyItemList.get(i).getAdd_time()+""));
				mAgencyHolder.ll_content_list.addView(child);
			}
			// The "more" link is appended only when a group holds exactly 3 items: a group of 3
			// shows 3 lines plus the link, while groups of 2 or 4 show no link.
			if(mAgencyItemSize == 3){
				TextView tv = new TextView(mContext);
				tv.setPadding(0, 10, 0, 10);
				tv.setGravity(Gravity.RIGHT);
				tv.setText(R.string.article_more);
				tv.setTextColor(mContext.getResources().getColor(R.color.cornflowerblue));
				tv.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// ArticleListActivity gets the group's id as "did", plus the first item's
						// uid and name.
						int did = mAgencyArray.get(position).getId();
						int uid = mAgencyArray.get(position).getmAgencyItemList().get(0).getUid();
						String name = mAgencyArray.get(position).getmAgencyItemList().get(0).getDname();
						mIntent = new Intent(TransactionFeelingsActivity.this, ArticleListActivity.class);
						mIntent.putExtra("uid", uid);
						mIntent.putExtra("did", did);
						mIntent.putExtra("name", name);
						startActivity(mIntent);
					}
				});
				
				mAgencyHolder.ll_content_list.addView(tv);
			}
			
			return view;
		}
		
		/**
		 * Used only as a local bundle of the two views inside getView; it is never attached to the
		 * row.
		 */
		class AgencyHolder{
			ImageView iv_avatar = null;
			LinearLayout ll_content_list = null;
		}
		
	}
	
}
