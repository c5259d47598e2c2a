/*
 * Shows one expert's article rows, with an avatar and a title at the top, loaded page by page from
 * the server. onCreate reads the uid, did and name extras and asks for page 1. getExpertUser runs
 * the request on a new thread and posts a message code to mHandler, which updates views on the
 * main thread and closes the progress dialog. The first load builds a new Article and sets the
 * adapter; each footer tap raises page and hands the raw array to the handler, which appends it
 * through ResolveUpDataJson. Tapping the avatar or a row opens another activity with an id from
 * the extras or from that row.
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
import android.widget.AdapterView;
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
import com.meldador.tools.DateUtils;
import com.meldador.widget.progressbar_dialog.ProgressBarDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
* @description 专家主页
* @ClassName ArticleListActivity.java
 */
public class ArticleListActivity extends Activity {
	private Button btn_back = null;
	private TextView tv_title = null;
	private ImageView iv_avatar = null;
	private ListView lv_article = null;

	private Context mContext = null;
	private User mUser = null;
	/**
	 * Set only by the first-page callback on the worker thread and null until then; later pages
	 * append to its list.
	 */
	private Article mArticle = null;

	private ProgressBarDialog mBarDialog = null;
	/**
	 * Message codes sent from the worker thread: DATA_* answer the first load, UPDATA_* a footer
	 * page, and MSG_CONNECT_ERROR a failed or throwing request in either mode.
	 */
	private static final int DATA_SUCC = 0x0001;
	private static final int DATA_FAIL = 0x0002;
	private static final int MSG_CONNECT_ERROR = 0x0005;
	private static final int UPDATA_FAIL = 0x0004;
	private static final int UPDATA_SUCC = 0x0003;

	/**
	 * uid is passed to the personal center and did goes into every request; both are 0 when the
	 * extra is absent.
	 */
	private int uid = 0;
	private int did = 0;
	private String name = "";
	/**
	 * page is the 1-based page last requested and limit its row count; the handler uses both to
	 * detect a full page and to pick the row to scroll to.
	 */
	private int page = 1;
	private int limit = 10;
	private Intent mIntent = null;



	private Handler mHandler = new Handler() {
		// Overriding dispatchMessage instead of handleMessage means every message, known or not,
		// runs the switch and then cancels the current progress dialog.
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case DATA_SUCC:
				// A blank URL skips the load and leaves the avatar view as it was.
				String imgUrl = mArticle.getImgUrl().trim();
				if (imgUrl.length() != 0) {
					AsyncImageLoader.getImageLoader().loadBackground(iv_avatar,
							imgUrl);
				}

				// name is the intent extra read in onCreate, not a field of the response.
				tv_title.setText(name);
				// A full first page (as many rows as limit) adds the footer; its tap asks the
				// next page and appends it.
				if (mArticle.getmArticleItemList().size() >= limit) {
					View footView = LayoutInflater.from(mContext).inflate(
							R.layout.listview_footview, null);
					footView.findViewById(R.id.tv_more).setOnClickListener(
							new View.OnClickListener() {
								public void onClick(View v) {
									page++;
									getExpertUser(did, page, limit, true);
								}
							});
					// The footer is added before setAdapter, since older Android ListViews accept
					// footer views only before an adapter is set.
					lv_article.addFooterView(footView);
				}
				// The adapter keeps the Article's own list object, so later appends reach it by
				// reference.
				lv_article.setAdapter(new ArticleListBaseAdapter(mContext,
						mArticle.getmArticleItemList()));
				break;
			case DATA_FAIL:
				
				break;
			case UPDATA_SUCC:
				// The worker hands the page over in the message, so the rows reach the shown list
				// here, on the main thread.
				mArticle.ResolveUpDataJson((JSONArray) msg.obj);
				// A new adapter makes the ListView re-read the grown list; the same list object is
				// passed each time.
				lv_article.setAdapter(new ArticleListBaseAdapter(mContext,
						mArticle.getmArticleItemList()));
				// Selects the first row of the new page; page 2 with limit 10 gives row 10.
				lv_article.setSelection((page - 1) * limit);
				break;
			case UPDATA_FAIL:
				break;
			case MSG_CONNECT_ERROR:
				Toast.makeText(mContext, R.string.connect_error,
						Toast.LENGTH_SHORT).show();
				break;
			}
			// Runs after every case, failures included, so the dialog made by the latest
			// getExpertUser call closes when a result message arrives.
			mBarDialog.cancel();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_list);
		initControls();
		mContext = this;
		// The user comes from a static field on MainActivity; its access token is read on every
		// request.
		mUser = MainActivity.mUser;
		uid = getIntent().getIntExtra("uid", 0);
		did = getIntent().getIntExtra("did", 0);
		// name is only shown as the title.
		name = getIntent().getStringExtra("name");
		// Loads the first page: page 1, limit 10; the footer asks the next ones.
		getExpertUser(did, page, limit, false);
	}

	private void initControls() {
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		tv_title = (TextView) findViewById(R.id.tv_title);

		iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
		iv_avatar.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// A new Intent is built on each tap; the shared field only keeps the last one.
				mIntent = new Intent(mContext, PersonalCenterActivity.class);
				mIntent.putExtra("uid", uid);
				startActivity(mIntent);
			}
		});
		lv_article = (ListView) findViewById(R.id.lv_article);
		lv_article.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ArrayList<Article.ArticleItem> mArticleItemList = mArticle.getmArticleItemList();
				// position indexes the article list directly because no header views come before
				// the rows.
				int wid = mArticleItemList.get(position).getId();
				mIntent = new Intent(mContext, ContentActivity.class);
				mIntent.putExtra("id", wid);
				startActivity(mIntent);
			}
		});

	}

	/**
	 * 
	 * @Title: getExpertUser
	 * @Description: 获取专家观点
	 * @param _did
	 * @param _page
	 * @param _limit
	 * @param isUpData
	 */
	private void getExpertUser(final int _did, final int _page,
			final int _limit, final boolean isUpData) {
		// Each request makes a new dialog and overwrites the field, so the handler cancels the
		// most recent one.
		mBarDialog = new ProgressBarDialog.Builder(mContext).create();
		mBarDialog.show();
		new Thread() {
			public void run() {

				// Gives the worker thread its own looper. It is quit after the request, so loop()
				// below runs what is queued and returns.
				Looper.prepare();
				try {
					// The arguments after the method are the token, did, page and limit; the
					// callback only posts to mHandler, which runs on the main thread because it
					// was created while the activity was constructed.
					HttpManager.getDataCenter().getExpertUser(
							new IDataCenter.IDataCenterEvent() {

								
								public void onDataRequestSucc(String jsonStr) {
									try {
										JSONObject result = new JSONObject(
												jsonStr);
										// Both a result key and code 200 are needed; a missing
										// code makes getInt throw, which reaches the catch and
										// reports failure in the matching mode.
										if (result.has("result")
												&& result.getInt("code") == 200) {

											JSONObject json = result
													.optJSONObject("result");
											// Footer pages skip parsing here and pass the list
											// array to the handler, which appends it on the main
											// thread; the return keeps DATA_SUCC from also being
											// sent.
											if (isUpData) {
												mHandler.obtainMessage(UPDATA_SUCC,
														json.optJSONArray("list")).sendToTarget();
												return;
											}
											// The first load builds a fresh Article on this thread
											// and assigns the field before DATA_SUCC is posted, so
											// the handler reads a complete object.
											mArticle = new Article();
											mArticle.setImgUrl(json
													.optString("images"));
											mArticle.ResolveJson(json
													.optJSONArray("list"));

										
											mHandler.sendEmptyMessage(DATA_SUCC);
										} else {
											mHandler.sendEmptyMessage(isUpData ? UPDATA_FAIL : DATA_FAIL);
										}
									} catch (JSONException e) {
										e.printStackTrace();
										mHandler.sendEmptyMessage(isUpData ? UPDATA_FAIL : DATA_FAIL);
									}

								}

								
								public void onDataRequestFail(int errorCode,
										String jsonStr) {
									// Transport failures report MSG_CONNECT_ERROR in both modes,
									// which shows a toast and closes the dialog.
									mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
								}
							}, HttpManager.HttpMethod.POST, mUser.getAccess_token(), _did,
							_page, _limit);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}

				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	// 文章列表
	class Article {
		/**
		 * Holds the avatar URL and the rows; the list object stays the same unless
		 * setmArticleItemList swaps it.
		 */
		private String imgUrl = "";
		private ArrayList<ArticleItem> mArticleItemList = new ArrayList<ArticleListActivity.Article.ArticleItem>();

		public String getImgUrl() {
			return imgUrl;
		}

		public void setImgUrl(String imgUrl) {
			this.imgUrl = imgUrl;
		}

		public ArrayList<ArticleItem> getmArticleItemList() {
			return mArticleItemList;
		}

		public void setmArticleItemList(ArrayList<ArticleItem> mArticleItemList) {
			this.mArticleItemList = mArticleItemList;
		}

		/**
		 * Replaces the rows: clears first, then adds one ArticleItem per array entry and returns
		 * the same list. Missing fields fall back to 0 or an empty string through optInt and
		 * optString.
		 */
		public ArrayList<ArticleItem> ResolveJson(JSONArray jsonArray) {
			mArticleItemList.clear();
			int jsonSize = jsonArray.length();
			for (int i = 0; i < jsonSize; i++) {
				JSONObject json = jsonArray.optJSONObject(i);
				ArticleItem mArticleItem = new ArticleItem();
				mArticleItem.setId(json.optInt("id"));
				mArticleItem.setUid(json.optInt("uid"));
				mArticleItem.setDname(json.optString("dname"));
				mArticleItem.setTitle(json.optString("title"));
				mArticleItem.setAdd_time(json.optInt("add_time"));
				mArticleItemList.add(mArticleItem);
			}
			return mArticleItemList;
		}

		/**
		 * Same mapping as ResolveJson but without clear(), so a page of 10 entries after a first
		 * page of 10 leaves 20 rows.
		 */
		public ArrayList<ArticleItem> ResolveUpDataJson(JSONArray jsonArray) {

			int jsonSize = jsonArray.length();
			for (int i = 0; i < jsonSize; i++) {
				JSONObject json = jsonArray.optJSONObject(i);
				ArticleItem mArticleItem = new ArticleItem();
				mArticleItem.setId(json.optInt("id"));
				mArticleItem.setUid(json.optInt("uid"));
				mArticleItem.setDname(json.optString("dname"));
				mArticleItem.setTitle(json.optString("title"));
				mArticleItem.setAdd_time(json.optInt("add_time"));
				mArticleItemList.add(mArticleItem);
			}
			return mArticleItemList;
		}

		/**
		 * One row: the article id opened on tap, the author's uid and name, the title, and
		 * add_time as an integer that DateUtils formats later.
		 */
		class ArticleItem {
			private int id = 0;
			private int uid = 0;
			private String dname = "";
			private String title = "";
			private int add_time = 0;

			public int getId() {
				return id;
			}

			public void setId(int id) {
				this.id = id;
			}

			public int getUid() {
				return uid;
			}

			public void setUid(int uid) {
				this.uid = uid;
			}

			public String getDname() {
				return dname;
			}

			public void setDname(String dname) {
				this.dname = dname;
			}

			public String getTitle() {
				return title;
			}

			public void setTitle(String title) {
				this.title = title;
			}

			public int getAdd_time() {
				return add_time;
			}

			public void setAdd_time(int add_time) {
				this.add_time = add_time;
			}

		}

	}

	/**
	 * Binds ArticleItem rows to article_list_item views; it keeps the caller's list, not a copy.
	 */
	class ArticleListBaseAdapter extends BaseAdapter {
		private Context mContext = null;
		private LayoutInflater mInflater = null;
		private ArrayList<Article.ArticleItem> mArticleItemList = null;

		public ArticleListBaseAdapter(Context _context,
				ArrayList<Article.ArticleItem> _articleList) {
			mContext = _context;
			mInflater = LayoutInflater.from(mContext);
			mArticleItemList = _articleList;
		}

		
		public int getCount() {
			return mArticleItemList.size();
		}

		
		public Object getItem(int position) {
			return mArticleItemList.get(position);
		}

		
		/**
		 * The row id is just the position.
		 */
		public long getItemId(int position) {
			return position;
		}

		
		public View getView(int position, View convertView, ViewGroup parent) {
			ArticleHolder holder = null;
			// A recycled view already carries its holder in its tag, so findViewById runs only
			// when a row is first inflated.
			if (convertView == null) {
				holder = new ArticleHolder();
				convertView = mInflater.inflate(R.layout.article_list_item,
						null);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_time);
				convertView.setTag(holder);
			} else {
				holder = (ArticleHolder) convertView.getTag();
			}

			Article.ArticleItem mArticleItem = mArticleItemList.get(position);

			// A null name shows as "null". A full-width colon is appended, for example "abc"
			// becomes "abc：".
			holder.tv_name.setText(mArticleItem.getDname() + "：");
			holder.tv_title.setText(mArticleItem.getTitle());
			// add_time is an int, turned into its decimal string before formatting.
			holder.tv_time.setText(DateUtils.getFormateData(String
					.valueOf(mArticleItem.getAdd_time())));
			return convertView;
		}

		/**
		 * Caches the three text views of one row so getView does not look them up again.
		 */
		class ArticleHolder {
			TextView tv_name = null;
			TextView tv_title = null;
			TextView tv_time = null;
		}

	}

}
