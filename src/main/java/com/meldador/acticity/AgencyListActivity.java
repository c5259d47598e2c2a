/*
 * Shows a paged list of agencies for the category passed in the "cid" extra, ten per page, and
 * opens an item's content when it is tapped. getExpertList shows a progress dialog and fetches one
 * page on a worker thread. The worker builds AgencyItem objects and posts them to mHandler, which
 * either installs them as the list on a first load or appends them on a "more" load. The footer
 * link advances page and requests the next page in append mode, and mArticleList is shared by the
 * handler, the item click listener and the adapter.
 */
package com.meldador.acticity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldador.R;
import com.meldador.datacenter.HttpManager;
import com.meldador.datacenter.IDataCenter;
import com.meldador.mode.User;
import com.meldador.tools.AsyncImageLoader;
import com.meldador.widget.progressbar_dialog.ProgressBarDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgencyListActivity extends Activity {
	
	private Button 									btn_back 			= null;
	private ListView 								lv_agency 			= null;
	
	private Context 								mContext			= null;
	private User 									mUser				= null;
	private ProgressBarDialog 						mBarDialog 			= null;
	private View 									footView			= null;
	private TextView 								tv_more 			= null;
	
	/**
	 * Category id from the caller; 0 when the extra is absent.
	 */
	private int 									cid 				= 0;
	/**
	 * Page number sent with each request, starting at 1; the footer link advances it before the
	 * next request.
	 */
	private int 									page 				= 1;
	private int 									limit 				= 10;
	
	/**
	 * All rows loaded so far: replaced on a first load and extended by each more load. It is null
	 * until the first answer arrives.
	 */
	private ArrayList<AgencyItem>					mArticleList  		= null;
	
	private static final int 						DATA_SUCC 			= 0;
	private static final int 						DATA_FAIL 			= 1;
	private static final int 						UPDATA_SUCC 		= 2;
	private static final int 						UPDATA_FAIL 		= 3;
	private static final int 						MSG_CONNECT_ERROR   = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agency_list);
		mContext 		= this;
		mUser 			= MainActivity.mUser;
		cid 			= this.getIntent().getIntExtra("cid", 0);
		initControls();
		getExpertList(cid, page, limit, false);
	}
	
	private void initControls(){
		btn_back 					= (Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lv_agency 					= (ListView)findViewById(R.id.lv_article);
		lv_agency.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// position indexes mArticleList directly, which holds every page loaded so far.
				int wid 			= mArticleList.get(position).getId();
				Intent mIntent 		= new Intent(mContext, ContentActivity.class);
				mIntent.putExtra("id", wid);
				startActivity(mIntent);
			}
		});
	}
	
	/**
	 * Overrides dispatchMessage rather than handleMessage, so every message sent here goes through
	 * this switch on the main thread.
	 */
	private Handler mHandler = new Handler(){
		@SuppressWarnings("unchecked")
		public void dispatchMessage(android.os.Message msg) {
			
			switch (msg.what) {
			case DATA_SUCC:
				mArticleList = (ArrayList<AgencyItem>) msg.obj;
				// The footer is added only after a full first page: 10 rows gets the more link,
				// while 9 rows gets none.
				if(mArticleList.size() >= 10){
					footView = LayoutInflater.from(mContext).inflate(R.layout.listview_footview, null);
					tv_more 	= (TextView)footView.findViewById(R.id.tv_more);
					tv_more.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// page is advanced before the request, so both the request and the
							// later setSelection use the new page.
							page++;
							getExpertList(cid, page, limit, true);	
						}
					});
					lv_agency.addFooterView(footView);
				}
				lv_agency.setAdapter(new AgencyListBaseAdapter(mContext, mArticleList));
				break;
			case DATA_FAIL:
				
				break;
			case UPDATA_SUCC:
				// A new adapter over the grown list is set in place of the old one; both wrap the
				// same list object.
				mArticleList.addAll((ArrayList<AgencyItem>) msg.obj);
				lv_agency.setAdapter(new AgencyListBaseAdapter(mContext, mArticleList));
				// Scrolls to the first row of the new page: page 2 with limit 10 gives position
				// 10, the eleventh row.
				lv_agency.setSelection((page - 1) * limit);
				break;
			case UPDATA_FAIL:
				
				break;
			case MSG_CONNECT_ERROR:
				Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
				break;
			}
			mBarDialog.cancel();
		};
	};
	
	/**
	 * 以下是给listviewd控件设置数据
	 */
	class AgencyListBaseAdapter extends BaseAdapter{
		private Context 					mContext			= null;
		private LayoutInflater 				mInflater 			= null;
		private ArrayList<AgencyItem> 		mArticleList		= null; 
		
		public AgencyListBaseAdapter(Context _context, ArrayList<AgencyItem> _articleList) {
			mContext 			= _context;
			mInflater 			= LayoutInflater.from(_context);
			mArticleList 		= _articleList;
		}
		
		@Override
		public int getCount() {
			return mArticleList.size();
		}

		@Override
		public Object getItem(int position) {
			return mArticleList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,ViewGroup parent) {
			ArticleHolder mHolder = null;
			// Rows are recycled: a new view and holder are made only when convertView is null, and
			// the holder rides in the view's tag so reused rows skip the lookups.
			if(convertView == null){
				mHolder 				= new ArticleHolder();
				convertView 			= mInflater.inflate(R.layout.agency_list_item, null);
				mHolder.iv_avatar 		= (ImageView)convertView.findViewById(R.id.iv_avatar);
				mHolder.tv_name			= (TextView)convertView.findViewById(R.id.tv_name);
				
				convertView.setTag(mHolder);
			}else{
				mHolder 				= (ArticleHolder)convertView.getTag();
			}
			
			AgencyItem mArticle 		= mArticleList.get(position);
			// An image is loaded only for a non-blank URL. imageUrl starts as a non-null string
			// and is set from optString, which returns a string even when the key is missing.
			String imgUrl				= mArticle.getImageUrl().trim();
			if(imgUrl.length() != 0){
				AsyncImageLoader.getImageLoader().loadBackground(mHolder.iv_avatar, imgUrl);
			}
			mHolder.tv_name.setText(mArticle.getDname());
			
			return convertView;
		}

		class ArticleHolder{
			ImageView      iv_avatar			= null;
			TextView       tv_name				= null;
		}
	}
	
	/**
	 * 从网络获取心理专家列表
	 */
	private void getExpertList(final int _cid,final int _page, final int _limit,final boolean _isUpData) {
		mBarDialog = new ProgressBarDialog.Builder(mContext).create();
		mBarDialog.show();
		// A first load empties any rows held so far before the request, while a more load keeps
		// them so the answer can be appended.
		if(!_isUpData && mArticleList != null){
			mArticleList.clear();
		}
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					HttpManager.getDataCenter().getExpertList(new IDataCenter.IDataCenterEvent() {						
						@Override
						public void onDataRequestSucc(String jsonStr) {
							JSONObject result;
							try {
								result = new JSONObject(jsonStr);
								if(result.has("result") && result.getInt("code") == 200){
									JSONArray jsonArray 	= result.optJSONArray("result");
									// This page's own list; the main thread makes it the list, or
									// appends a "more" page to the rows already shown.
									ArrayList<AgencyItem> items	= new ArrayList<AgencyListActivity.AgencyItem>();
									int jsonSize = jsonArray.length();
									for(int i = 0; i < jsonSize; i++){
										JSONObject json = jsonArray.optJSONObject(i);
										
										AgencyItem mArticle = new AgencyItem();
										mArticle.setId(json.optInt("id"));
										mArticle.setUid(json.optInt("uid"));
										mArticle.setDname(json.optString("dname"));
										mArticle.setImageUrl(json.optString("images"));
										
										items.add(mArticle);
									}
									
									// The caller's flag picks the message: append for a more load,
									// replace otherwise.
									if(_isUpData){
										mHandler.obtainMessage(UPDATA_SUCC, items).sendToTarget();
									}else{
										mHandler.obtainMessage(DATA_SUCC, items).sendToTarget();
									}
									
									
								}else{
									// A missing "result" key or a code other than 200 sends
									// DATA_FAIL, which leaves the list unchanged.
									mHandler.sendEmptyMessage(DATA_FAIL);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(DATA_FAIL);
							}
						}
						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
						}
					}, HttpManager.HttpMethod.POST, mUser.getAccess_token(), _cid, _page, _limit);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
				// Quitting safely before loop() lets loop() run whatever is already queued and
				// then return, so the thread ends after the request.
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}
	
	/**
	 * Row model for this list. As an inner class, each instance holds a reference to the activity,
	 * and its fields start as 0 and non-null strings.
	 */
	class AgencyItem{
		private int 			id 				= 0;
		private String 			dname			= "";
		private int 			uid 			= 0;
		private String 			imageUrl		= "";
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		public String getDname() {
			return dname;
		}
		public void setDname(String dname) {
			this.dname = dname;
		}
		public int getUid() {
			return uid;
		}
		public void setUid(int uid) {
			this.uid = uid;
		}
		public String getImageUrl() {
			return imageUrl;
		}
		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}
	}
}
