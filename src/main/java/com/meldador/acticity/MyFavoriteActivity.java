/*
 * Lists the user's favorites a page at a time and lets the user open or delete them. getFavorite
 * shows a progress dialog and calls HttpManager's data center from a new thread; the callback
 * parses the JSON reply and posts a message to mHandler, which changes mFavoriteList, rebuilds the
 * ListBaseAdapter and cancels the dialog. A footer row after the last favorite loads the next
 * page, and a long press deletes a row after confirmation. del_intex carries the index of the row
 * being opened or deleted until the reply or result comes back.
 */
package com.meldador.acticity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.meldador.mode.Favorite;
import com.meldador.mode.User;
import com.meldador.tools.AsyncImageLoader;
import com.meldador.widget.progressbar_dialog.ProgressBarDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFavoriteActivity extends Activity implements View.OnClickListener {
	private ListView lv_favorite = null;
	private TextView tv_more = null;
	private Button btn_back = null;
	private User mUser = null;
	private Context mContext = null;
	private ProgressBarDialog mBarDialog = null;
	/**
	 * totalpage and curpage come from the last "get" reply; page is the next page to ask for,
	 * starting at 1, with limit rows per page.
	 */
	private int totalpage = 0;
	private int curpage = 0;
	private int page = 1;
	private int limit = 10;
	/**
	 * Index in mFavoriteList that DATA_DEL_SUCC or onActivityResult removes; set on a row tap and
	 * on a confirmed delete.
	 */
	private int del_intex = 0;
	private static final int DATA_SUCC = 1;
	private static final int DATA_FAIL = 2;
	private static final int MSG_CONNECT_ERROR = 3;
	private static final int DATA_DEL_SUCC = 4;
	private ArrayList<Favorite> mFavoriteList = new ArrayList<Favorite>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorite);
		mUser = MainActivity.mUser;
		mContext = this;
		initControls();
		// The first page is fetched at once; aid 0 with action "get" asks for the list rather than
		// one article.
		getFavorite(0,"get",page,limit);
	}
	
	
	 /* 初始化ui控件 */
	private void initControls(){
		btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		
		lv_favorite = (ListView)findViewById(R.id.lv_favorite);
		lv_favorite.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				System.out.println("position = " + position);
				// The footer is added after the adapter rows, so its position equals the row
				// count: with 10 favorites it is position 10.
				if (position == mFavoriteList.size() ) { // 点击的是加载更多
					// With totalpage 3 and curpage 1 the tap raises page to 2 and fetches it; once
					// curpage reaches totalpage only the toast shows.
					if (totalpage > curpage) {
						page++;
						getFavorite(0,"get",page,limit);
					} else {
						Toast.makeText(mContext, "没有数据了", Toast.LENGTH_SHORT).show();
					}
				} else {
					// Remembered so onActivityResult can drop this row if the content screen
					// reports it back.
					del_intex = position;
					int content_id = mFavoriteList.get(position).getAid();
					Intent mIntent = new Intent(mContext,ContentActivity.class);
					mIntent.putExtra("id", content_id);
					mIntent.putExtra("favorite", true);
					// Request code 0; onActivityResult does not check it.
					startActivityForResult(mIntent, 0);
				}
			}
		});
		
		lv_favorite.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				if (position >= mFavoriteList.size()) { // 加载更多不可删除
					return false;
				}
				AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
				builder.setMessage("确认删除吗？");
				builder.setTitle("提示");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {					
						// position is final so this listener reads the row that was pressed; the
						// delete sends its article id with page and limit 0.
						Favorite mFavorite = mFavoriteList.get(position);
						del_intex = position;
						getFavorite(mFavorite.getAid(),"del",0,0);
						dialog.dismiss();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.dismiss();
					}
				});
				
				builder.create().show();
				// Consumed, so the row's click does not open the content screen as well.
				return true;
			}
		});
		
		// Inflated without a parent and added once as a footer, so it stays below whatever adapter
		// is set later.
		View footView = LayoutInflater.from(mContext).inflate(R.layout.listview_footview, null);
		tv_more = (TextView)footView.findViewById(R.id.tv_more);
		tv_more.setText(R.string.article_more);
		lv_favorite.addFooterView(footView);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:
			finish();
			break;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 System.out.println("============================="+resultCode+"--"+requestCode);
        // Only a RESULT_OK reply whose "favorite" extra is true removes the row at del_intex and
        // rebuilds the adapter; any other result leaves the list as it is.
        if (resultCode==RESULT_OK) {
        		boolean is_favorite = data.getBooleanExtra("favorite", false);
        		if(is_favorite){
        			mFavoriteList.remove(del_intex);
        			lv_favorite.setAdapter(new ListBaseAdapter(mContext,mFavoriteList));
        		}
           	}
	}
	
	/**
	 * 接数据
	 * @param _aid article id ,0为查收藏列表
	 * @param _action 查询删除 get|del
	 * @param _page	页码
	 * @param _limit  每页数条
	 */
	private void getFavorite(final int _aid,final String _action ,final int _page, final int _limit){	
		// A new dialog is made for each request; mHandler cancels it after handling any message.
		mBarDialog =  new ProgressBarDialog.Builder(mContext).create();
		mBarDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					HttpManager.getDataCenter().getFavorite( new IDataCenter.IDataCenterEvent() {
							
						@Override
						public void onDataRequestSucc(String jsonStr) {
							try {
								JSONObject result = new JSONObject(jsonStr);
								// A reply without a "result" key or code 200 posts DATA_FAIL.
								if(result.has("result")){
									// "code" is read only once "result" exists; getInt throws
									// JSONException if "code" is missing, and the catch below
									// turns that into DATA_FAIL.
									int code = result.getInt("code");
									if(code == 200){
										JSONObject json = result.optJSONObject("result");
										// The page is collected here; the handler appends it to the
										// shown list, so each page extends the list.
										if(_action.equals("get")){
											totalpage=json.optInt("totalpage");
											curpage =json.optInt("curpage");
											ArrayList<Favorite> rows = new ArrayList<Favorite>();
											JSONArray jsonArray = json.optJSONArray("favlist");
											int jsonSize = jsonArray.length();
											for (int i = 0; i < jsonSize; i++) {
												JSONObject fav = jsonArray.optJSONObject(i);
												Favorite mFavorite = new Favorite();
												// optInt and optString give 0 or "" for missing
												// keys, so a row without img_url gets an empty url
												// and getView hides its image area.
												mFavorite.setUid(fav.optInt("uid"));
												mFavorite.setAid(fav.optInt("aid"));
												mFavorite.setTitle(fav.optString("title"));
												mFavorite.setContent(fav.optString("content"));
												mFavorite.setImg_url(fav.optString("img_url"));
												mFavorite.setIs_img(fav.optInt("is_img"));
												rows.add(mFavorite);
											}
											mHandler.obtainMessage(DATA_SUCC, rows).sendToTarget();
										}else if(_action.equals("del")){
											mHandler.sendEmptyMessage(DATA_DEL_SUCC);
										}
									}else{
										mHandler.sendEmptyMessage(DATA_FAIL);
									}
								}else{
									mHandler.sendEmptyMessage(DATA_FAIL);
								}

							} catch (JSONException e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(DATA_FAIL);
							}
							
						}

						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							// Failures reported by the data center show the connect-error toast
							// whatever errorCode is.
							mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
						}

					}, HttpManager.HttpMethod.POST, mUser.getAccess_token(), mUser.getUid(), _aid, _action, _page, _limit);
				} catch (Exception e) {
					// Exceptions thrown while making the call also end in the connect-error toast.
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}
	
	/**
	 * Created as a field with the no-argument constructor while the activity is built, so it is
	 * bound to that thread's looper and handles messages there.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DATA_SUCC:
				// Each page is appended to what is shown, then a new adapter over the same list
				// replaces the old one.
				mFavoriteList.addAll((ArrayList<Favorite>) msg.obj);
				lv_favorite.setAdapter(new ListBaseAdapter(mContext, mFavoriteList));
				break;

			case MSG_CONNECT_ERROR:
				Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
				break;
			case DATA_DEL_SUCC:
				// Removes the row by the index recorded when the delete was confirmed.
				mFavoriteList.remove(del_intex);
				lv_favorite.setAdapter(new ListBaseAdapter(mContext,mFavoriteList ));
				Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
			// DATA_DEL_SUCC runs on into this case, which only breaks.
			default:
				break;
			}
			// Runs for every message, including DATA_FAIL, which has no case of its own.
			mBarDialog.cancel();
		};
	};
	
	/**
	 * Keeps a reference to the list it is given, not a copy, so changes to mFavoriteList appear in
	 * any adapter built from it.
	 */
	class ListBaseAdapter extends BaseAdapter{
		private Context mContext = null;
		private LayoutInflater mInflater = null;
		private ArrayList<Favorite> mFavoriteList = null;
		
		public ListBaseAdapter(Context _context,ArrayList<Favorite> _favoriteLsit){
			this.mContext = _context;
			mInflater = LayoutInflater.from(mContext);
			this.mFavoriteList = _favoriteLsit;
		}
		
		@Override
		public int getCount() {			
			return mFavoriteList.size();
		}

		@Override
		public Object getItem(int position) {
			return mFavoriteList.get(position) ;
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so they shift after a delete.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FavoriteHolder holder;
			// A recycled row reuses the holder stored in its tag, so the findViewById lookups run
			// once per inflated row.
			if(convertView == null){
				holder = new FavoriteHolder();
				convertView = mInflater.inflate(R.layout.expandablelistview_child, null);
				holder.tv_title = (TextView)convertView.findViewById(R.id.tv_child_title);
				holder.tv_content = (TextView)convertView.findViewById(R.id.tv_child_content);
				holder.iv_pic = (ImageView)convertView.findViewById(R.id.iv_child_img);
				convertView.setTag(holder);
				holder.ll_image = (LinearLayout)convertView.findViewById(R.id.ll_image);
			}else{
				holder = (FavoriteHolder) convertView.getTag();
			}
			
			Favorite mFavorite = mFavoriteList.get(position);
			holder.tv_title.setText(mFavorite.getTitle());
			holder.tv_content.setText(mFavorite.getContent());
			
			// getImg_url must not return null here; an empty or all-blank url hides the image
			// container, otherwise the loader fills iv_pic from that url.
			String img_url = mFavorite.getImg_url().trim();
			if(img_url.length() != 0){
				holder.ll_image.setVisibility(View.VISIBLE);
				AsyncImageLoader.getImageLoader().loadBackground(holder.iv_pic, img_url);
			}else{
				holder.ll_image.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		/**
		 * Per-row cache of child views, stored as the row's tag.
		 */
		class FavoriteHolder{
			TextView tv_title = null;
			TextView tv_content = null;
			TextView tv_time = null;
			ImageView iv_pic = null;
			LinearLayout ll_image = null;
		}
		
	}
}
