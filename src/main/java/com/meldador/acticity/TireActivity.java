/*
 * Shows a screen where the signed-in user reads questions grouped as answered, unanswered and
 * common, and posts new ones. Each network call runs on its own worker thread through
 * HttpManager's data center. Its callback stores results in mQusetionList and posts a message code
 * to mHandler, which rebuilds the ExpandableAdapter and closes the progress dialog on the UI
 * thread. The page size, the page counter and the tapped group and child positions are fields set
 * before a request and read again by the handler. A successful post reloads all groups and reuses
 * the dialog it opened.
 */
package com.meldador.acticity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldador.R;
import com.meldador.datacenter.HttpManager;
import com.meldador.datacenter.IDataCenter;
import com.meldador.mode.Qusetion;
import com.meldador.mode.User;
import com.meldador.my_interface.IOnChildClickListener;
import com.meldador.tools.AsyncImageLoader;
import com.meldador.tools.DateUtils;
import com.meldador.widget.progressbar_dialog.ProgressBarDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：提问界面
 */
public class TireActivity extends Activity implements View.OnClickListener{
	private ExpandableListView elv_content = null;
	/**
	 * Built in onCreate before the first load and handed to every adapter the handler creates; its
	 * callbacks receive the group and child positions of the tapped row.
	 */
	private IOnChildClickListener mIOnChildClickListener = null;
	private EditText et_content = null;
	private Button	btn_send = null;
	private Button	btn_back = null;
	/**
	 * Taken from MainActivity's static mUser; its access token goes into every request, and its
	 * uid and nickname also go into a posted question.
	 */
	private User mUser = null;
	/**
	 * Replaced by each full load on a worker thread and appended to by load-more; a full load
	 * builds three groups in a fixed order: answered at 0, unanswered at 1 and common at 2.
	 */
	private ArrayList<Qusetion> mQusetionList = null;
	private Qusetion mQusetion = null;
	private Context mContext = null;
	/**
	 * Holds only the latest dialog: each request method except getQusetion(false) replaces it, and
	 * the handler cancels whichever one is current.
	 */
	private ProgressBarDialog	mBarDialog = null;
	private int tempgroupPosition = -1; //临时
	/**
	 * Group and child of the last tapped "more" row, kept so the handler can expand and scroll to
	 * that group when the page arrives.
	 */
	private int upDataGroupPosition = 0;
	private int upDataChildPosition = 0;
	/**
	 * Next page requested for a group; the handler reads it back to pick the row to select after
	 * loading.
	 */
	private int page = 1;
	/**
	 * Page size for load-more requests, also used to turn a group's item count into a page number.
	 */
	private int limit = 4;
	
	private Intent 	mIntent = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tire);
		
		mUser = MainActivity.mUser;
		mContext = this;
		
		initControls();
		
		// Callbacks from the adapter's rows: the "more" row loads another page into its group, and
		// the content row opens the item's detail screen.
		mIOnChildClickListener = new IOnChildClickListener() {
			
			@Override
			public void OnMoreChildClickListener(int groupPosition, int childPosition) {
				// The category id and answered flag were set per group when the list was built, so
				// they choose which server list the next page comes from.
				int cid = mQusetionList.get(groupPosition).getCid(); //分类id
				int is_status = mQusetionList.get(groupPosition).getIs_status(); //是否查看已回答，未回答
				
				tempgroupPosition = -1;
				// Saved before the request because the handler runs later and needs them to
				// position the list.
				upDataGroupPosition = groupPosition;
				upDataChildPosition = childPosition;
				// The next page of the tapped group: the pages it already holds, plus one.
				page = (mQusetionList.get(groupPosition).getContent().size() + limit - 1) / limit + 1;
				// For example, a group holding 4 items with limit 4 gives page (4 + 3) / 4 + 1 =
				// 2, and one holding 5 gives (5 + 3) / 4 + 1 = 3.
				getQusetionList(cid,is_status,page,limit,groupPosition);
			}
			
			@Override
			public void OnContentChildClickListener(int groupPosition, int childPosition,View v) {
				// The tapped item's id is passed to ContentActivity under the "id" extra.
				int id = mQusetionList.get(groupPosition).getContent().get(childPosition).getId();
				mIntent = new Intent(mContext,ContentActivity.class);
				mIntent.putExtra("id", id);
				startActivity(mIntent);
			}
		};
		
		// The first load shows its own progress dialog.
		getQusetion(true);
	}

	private void initControls() {
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		
		et_content = (EditText) findViewById(R.id.et_send);
		
		btn_send = (Button) findViewById(R.id.btn_send);
		btn_send.setOnClickListener(this);
		
		elv_content = (ExpandableListView) findViewById(R.id.elv_content);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
			
		case R.id.btn_send:
			String contentStr = et_content.getText().toString().trim();
			
			// The text is trimmed first, so input of only spaces counts as empty and nothing is
			// sent.
			if(contentStr.length()==0){
				Toast.makeText(mContext, "发送内容不能为空", Toast.LENGTH_SHORT).show();
			}else{
				System.out.println("name="+mUser.getNikeName());
				System.out.println("id="+mUser.getUid());
				System.out.println("contentStr="+contentStr);
				
				addQusetion(contentStr);
			}
			
			break;
			
		default:
			break;
		}
	}
	
	/** 回调成功 */
	private static final int DATA_SUCC = 1;
	/** 回调失败 */
	private static final int DATA_FAIL = 2;
	/** 加载更多回调成功 */
	private static final int UPDATA_CUSS = 3;
	/** 加载更多回调失败 */
	private static final int UPDATA_FAIL = 4;
	/** 连接错误 */
	private static final int MSG_CONNECT_ERROR = 5;
	/** 提交问题成功 */
	private static final int ADD_QUSETION_CUSS = 6;
	/** 提交问题失败 */
	private static final int ADD_QUSETION_FAIL = 7;
	/**
	 * Created on the UI thread in a field initializer, so it is bound to the main looper; each
	 * message the worker threads send is handled there, where views may be touched.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DATA_SUCC: //回调成功
				// A fresh adapter replaces the old one on each full load, since mQusetionList
				// itself was replaced.
				elv_content.setAdapter(new ExpandableAdapter(mContext,mQusetionList,mIOnChildClickListener));
				// Read right after setAdapter, while the groups of the new adapter are collapsed,
				// so it matches the number of groups.
				int groudCount = elv_content.getCount();
				for(int i=0;i<groudCount;i++){//自动展开所有组
					elv_content.expandGroup(i);
				}
				mBarDialog.cancel();
				break;
			case DATA_FAIL: //回调失败
				mBarDialog.cancel();
				break;
			case UPDATA_CUSS://更新列表中的某一组到最底部
				// The group's content was appended in place; the adapter is rebuilt so the list
				// redraws with the new rows.
				elv_content.setAdapter(new ExpandableAdapter(mContext,mQusetionList,mIOnChildClickListener));
				elv_content.expandGroup(upDataGroupPosition);
				// Selects the first row of the new page; with limit 4, a group that held 4 items
				// requests page 2, and (2 - 1) * 4 = 4 is the first appended child.
				elv_content.setSelectedChild(upDataGroupPosition, (page-1)*limit, true);
				mBarDialog.cancel();
				break;
			case UPDATA_FAIL: //更新列表中的某一组到点击的位置
				// Nothing was added, so the adapter is kept and the view returns to the tapped
				// group, selecting the row just before the tapped one.
				elv_content.expandGroup(upDataGroupPosition);
				elv_content.setSelectedChild(upDataGroupPosition, upDataChildPosition-1, true);
				mBarDialog.cancel();
				break;
			case MSG_CONNECT_ERROR: //连接错误
				Toast.makeText(mContext, R.string.connect_error,Toast.LENGTH_SHORT).show();
				mBarDialog.cancel();
				break;
			case ADD_QUSETION_CUSS: //提交问题成功
				// The dialog opened by addQusetion stays up and is reused by getQusetion(false);
				// the message from that reload closes it.
				et_content.setText("");
				Toast.makeText(mContext,"发送成功", Toast.LENGTH_SHORT).show();
				getQusetion(false);
				break;
			case ADD_QUSETION_FAIL: //提交问题失败
				Toast.makeText(mContext,"发送失败，请重新发送", Toast.LENGTH_SHORT).show();
				mBarDialog.cancel();
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * showDialog is true only for the first load. When it is false, the caller's dialog is reused, and the
	 * handler cancels it.
	 */
	private void getQusetion(boolean showDialog){
		if(showDialog){
			mBarDialog = new ProgressBarDialog.Builder(mContext).create();
			mBarDialog.show();
		}
		
		new Thread(){
			@Override
			public void run() {
				// Prepares a Looper for this worker thread, so code that runs here and needs one does
				// not throw.
				Looper.prepare();
				try {
					HttpManager.getDataCenter().getQuestion(
							new IDataCenter.IDataCenterEvent() {
								
								@Override
								public void onDataRequestSucc(String jsonStr) {
									System.out.println("getQusetion = " + jsonStr);
									try {
										JSONObject result = new JSONObject(jsonStr);
										// A reply succeeds only when it has a "result" key and
										// code is 200; a missing code makes getInt throw, which
										// ends in DATA_FAIL.
										if(result.has("result") && result.getInt("code") == 200){
											JSONObject json = result.optJSONObject("result");
											// Rebuilt from scratch, so a reload after posting does
											// not keep the old groups.
											mQusetionList = new ArrayList<Qusetion>();
											
											JSONArray yes = json.optJSONArray("yes"); //已回答
											mQusetion = new Qusetion();
											mQusetion.setTitle("已回答");
											// The cid and is_status set on each group are what
											// OnMoreChildClickListener later sends when paging
											// that group.
											mQusetion.setCid(72);
											mQusetion.setIs_status(1);
											mQusetion.setContent(yes);
											mQusetionList.add(mQusetion);
											
											JSONArray not = json.optJSONArray("not"); //未回答
											mQusetion = new Qusetion();
											mQusetion.setTitle("未回答");
											mQusetion.setCid(72);
											mQusetion.setIs_status(0);
											mQusetion.setContent(not);
											mQusetionList.add(mQusetion);
											
											JSONArray common = json.optJSONArray("common"); //常见问题
											mQusetion = new Qusetion();
											mQusetion.setTitle("常见问题");
											mQusetion.setCid(71);
											mQusetion.setIs_status(0);
											mQusetion.setContent(common);
											mQusetionList.add(mQusetion);
											
											// Sent after all three groups have been added.
											mHandler.sendEmptyMessage(DATA_SUCC);
										}else{
											mHandler.sendEmptyMessage(DATA_FAIL);
										}
									} catch (JSONException e) {
										mHandler.sendEmptyMessage(DATA_FAIL);
									}
								}
								
								@Override
								public void onDataRequestFail(int errorCode, String jsonStr) {
									System.out.println("onDataRequestFail");
									// A failure reported by the data center is shown as a
									// connection error, which also closes the dialog.
									mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
								}
							}, 
							HttpManager.HttpMethod.POST, 
							mUser.getAccess_token());
				}catch (Exception e) {
					System.out.println("Exception");
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
				// Runs what is left in this thread's message queue; the looper is quit above, so it
				// returns and the thread ends after the request.
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();	
	}
	
	/**
	 * Fetches one page for a single group: _cid and _is_status pick the server list, _page and
	 * _limit the slice, and groupPosition the group that receives the rows.
	 */
	private void getQusetionList(int _cid,int _is_status,int _page,int _limit,final int groupPosition){
		// Unlike getQusetion, this always opens its own dialog.
		mBarDialog = new ProgressBarDialog.Builder(mContext).create();
		mBarDialog.show();
		
		new Thread(){
			@Override
			public void run() {
				Looper.prepare();
				try {
					HttpManager.getDataCenter().getQuestionList(
							new IDataCenter.IDataCenterEvent() {
								
								@Override
								public void onDataRequestSucc(String jsonStr) {
									try {
										JSONObject result = new JSONObject(jsonStr);
										if(result.has("result") && result.getInt("code") == 200){
											// Here "result" is read as an array of items, not as
											// the object holding yes, not and common used by the
											// full load.
											JSONArray jsonArray = result.optJSONArray("result");
											int jsonSize = jsonArray.length(); //获取更新数据的长度
											
											// An empty page means the group has no more items, and
											// the list keeps its current rows.
											if(jsonSize==0){
												Toast.makeText(mContext, "没有数据了", Toast.LENGTH_SHORT).show();
												mHandler.sendEmptyMessage(UPDATA_FAIL);
											}else{
												// Appends to the existing group in the shared list,
												// so rows already shown keep their positions.
												mQusetionList.get(groupPosition).addContent(jsonArray);
												mHandler.sendEmptyMessage(UPDATA_CUSS);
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
							}, 
							HttpManager.HttpMethod.POST, 
							mUser.getAccess_token(),
							_is_status,
							_cid,
							_page,
							_limit);
				}catch (Exception e) {
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();	
	}
	
	/**
	 * Posts the question text with the user's uid and nickname; a success reloads all groups.
	 */
	private void addQusetion(String _content){
		mBarDialog = new ProgressBarDialog.Builder(mContext).create();
		mBarDialog.show();
		new Thread(){
			@Override
			public void run() {
				Looper.prepare();
				try {
					HttpManager.getDataCenter().getAddQuestion(
							new IDataCenter.IDataCenterEvent() {
								
								@Override
								public void onDataRequestSucc(String jsonStr) {
									try {
										JSONObject result = new JSONObject(jsonStr);
										// Only the status is checked; the reply body is not used.
										if(result.has("result") && result.getInt("code") == 200){
											mHandler.sendEmptyMessage(ADD_QUSETION_CUSS);
										}else{
											mHandler.sendEmptyMessage(ADD_QUSETION_FAIL);
										}
									} catch (JSONException e) {
										mHandler.sendEmptyMessage(ADD_QUSETION_FAIL);
									}
								}
								
								@Override
								public void onDataRequestFail(int errorCode, String jsonStr) {
									mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
								}
							}, 
							HttpManager.HttpMethod.POST, 
							mUser.getAccess_token(),
							_content,
							mUser.getUid(),
							mUser.getNikeName());
				}catch (Exception e) {
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}
	
	/**
	 * ExpandableListView适配器
	 *
	 */
	class ExpandableAdapter extends BaseExpandableListAdapter{
		
		/**
		 * These fields shadow the activity's fields of the same names, so the adapter works on the
		 * list and listener passed to its constructor.
		 */
		private Context mContext = null;
		private ArrayList<Qusetion> mQusetionList = null;
		private LayoutInflater mInflater = null;
		List<Map<String, String>> groups;
		List<List<Map<String, String>>> childs;
		private IOnChildClickListener mIOnChildClickListener = null;
		
		public ExpandableAdapter(Context context,ArrayList<Qusetion> _qusetionList,IOnChildClickListener _IOnChildClickListener){
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			mQusetionList = _qusetionList;
			mIOnChildClickListener = _IOnChildClickListener;
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Reads the live content list, as getChildrenCount does, so appended items are visible
			// without copying.
			return mQusetionList.get(groupPosition).getContent().get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are just positions, which change as pages are appended; hasStableIds therefore
			// reports false.
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,	ViewGroup parent) {

			Qusetion.Qusetion_item mQusetion_item = mQusetionList.get(groupPosition).getContent().get(childPosition);
		
			 // A new row is inflated on every call and convertView is not reused, so each row is
			 // built fresh with its own listeners.
			 final LinearLayout linearLayout= (LinearLayout) mInflater.inflate(R.layout.comment_item, null);
			 LinearLayout  ll_content = (LinearLayout) linearLayout.findViewById(R.id.ll_content); //评论内容区域，这个控件点击会跳转到详细页面
			 LinearLayout	ll_more = (LinearLayout) linearLayout.findViewById(R.id.ll_more); //更多控件区域，这个控件点击会更新数据到Expandablelistview的最底部
			 
			 //设置用户名
			 TextView tv_comment_name = (TextView) linearLayout.findViewById(R.id.tv_comment_name);
			 tv_comment_name.setText(mQusetion_item.getName());
			 
			 //设置评论内容
			 TextView tv_comment_content = (TextView) linearLayout.findViewById(R.id.tv_comment_content);
			 tv_comment_content.setText(mQusetion_item.getContent());
			 
			 //创建时间
			 TextView tv_comment_time = (TextView) linearLayout.findViewById(R.id.tv_comment_time);
			 // If the time cannot be formatted, the exception is only logged and the time text is
			 // not set.
			 try {
				 tv_comment_time.setText(DateUtils.getFormatTime(String.valueOf(mQusetion_item.getAdd_time())));
			} catch (Exception e) {
				e.printStackTrace();
			}
			 
			 //用户头像
			 ImageView iv_comment_avatar = (ImageView) linearLayout.findViewById(R.id.iv_comment_avatar);
			 final String imgUrl = mQusetion_item.getImg_url().trim();
			 final int uid = mQusetion_item.getUid();
			 // The avatar is loaded, and made to open PersonalCenterActivity with the poster's
			 // uid, only when the item has a non-empty image URL.
			 if(imgUrl.length() != 0){
				 AsyncImageLoader.getImageLoader().loadPortrait(mContext, iv_comment_avatar, imgUrl);//设置用户头像
				 
				 iv_comment_avatar.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mIntent = new Intent(mContext,PersonalCenterActivity.class);
							mIntent.putExtra("uid", uid);
							startActivity(mIntent);
						}
					});
			}
			 
			linearLayout.setFocusable(false);
			
		 	// Hidden first and shown only on the group's last child, so each group ends with one
		 	// "more" row; with 4 items only childPosition 3 shows it.
		 	ll_more.setVisibility(View.GONE);
			
		 	if(childPosition+1 == getChildrenCount(groupPosition)){ //当为最后一个子条目时
		 		ll_more.setVisibility(View.VISIBLE);
		 	}
		 	
			 ll_content.setOnClickListener(new View.OnClickListener() { //点击即跳转到详情页面
					
					@Override
					public void onClick(View v) {
						// Forwards the tap with this row's positions; the activity resolves the
						// item from mQusetionList.
						mIOnChildClickListener.OnContentChildClickListener(groupPosition, childPosition,linearLayout);
					}
				});
			
			 ll_more.setOnClickListener(new View.OnClickListener() { //点击即加载该组更多数据
					
					@Override
					public void onClick(View v) {
						// The activity uses the group position to find the group's cid, status and
						// current size for the next page.
						mIOnChildClickListener.OnMoreChildClickListener(groupPosition, childPosition);
					}
				});
			
			return linearLayout;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Counts the group's current content, so after addContent the rebuilt adapter shows
			// the new rows.
			return mQusetionList.get(groupPosition).getContent().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mQusetionList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mQusetionList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			Qusetion mQusetion = mQusetionList.get(groupPosition);
			
			RelativeLayout mRelativeLayout = (RelativeLayout) mInflater.inflate(R.layout.expandablelistview_group,null); //加载评论头布局
			
			TextView	textView = (TextView) mRelativeLayout.findViewById(R.id.tv_group_tilte);
			textView.setText(mQusetion.getTitle());
			
			ImageView iv_group_icon = (ImageView) mRelativeLayout.findViewById(R.id.iv_group_icon);
		
			// The arrow icon follows the expanded state that the list passes in on each redraw.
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
			return true;
		}
		
	}
}
