/*
 * Shows one long/short reason post, chosen by the "aid" extra, with its comments in a list under
 * it, and lets a logged-in user post one long or one short reason. Each of the three requests runs
 * on its own worker thread and reports back by sending a message code to mHandler, which updates
 * the views on the main thread. Loading is a chain: getDK fetches the detail, DK_COMMENT_CUSS
 * starts the first comment page, and COMMENT_CUSS fills the header and replaces the list. Sending
 * a reason and the "more" footer both reuse getDKComment, and page and limit decide which slice is
 * fetched and whether the footer stays.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldador.R;
import com.meldador.datacenter.HttpManager;
import com.meldador.datacenter.IDataCenter;
import com.meldador.mode.Comment;
import com.meldador.mode.LongShortReasonContent;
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
 * One onClick switch on the view id handles back, refresh, both avatars and the two send buttons.
 */
public class LongShortReasonContentActivity extends Activity implements OnClickListener {

	private Button btn_back = null;
	private Button btn_refresh = null;
	private TextView tv_content_title = null;
	private TextView tv_time = null;
	private TextView tv_name = null;
	private TextView tv_num = null;
	private TextView et_content = null;
	private ImageView iv_img = null;
	private ImageView iv_big_img = null;

	private EditText et_view_duo = null;
	private Button btn_duo = null;
	private EditText et_view_kong = null;
	private Button btn_kong = null;

	private ListView lv_content = null;

	private User mUser = null;
	private Context mContext = null;
	/**
	 * Id of the post from the "aid" extra, 0 when the extra is absent; every request sends it.
	 */
	private int aid = 0;
	/**
	 * Avatar URL from the "url" extra; it may be null, which COMMENT_CUSS checks before loading it
	 * into iv_img.
	 */
	private String img_url = "";
	private View footView = null;
	private Intent mIntent = null;
	/**
	 * 1-based page of comments; after each full page the list holds page * limit rows, which
	 * DK_UPDATA_CUSS uses to judge whether more may exist.
	 */
	private int page = 1;
	private int limit = 4;
	/**
	 * Each request that shows a dialog replaces this field, and the handler cancels whichever
	 * instance the field holds at that moment.
	 */
	private ProgressBarDialog mBarDialog = null;
	private ArrayList<Comment> mCommentList = new ArrayList<Comment>();

	private LongShortReasonContent mLongShortReasonContent = null; // 详情返回的Item

	/**
	 * Comment filter sent with every comment request; nothing here changes it from DUO_KONG (3),
	 * while DUO (1) and KONG (2) are the side sent with a new reason.
	 */
	private int type = DUO_KONG;
	private static final int KONG = 2;
	private static final int DUO = 1;
	private static final int DUO_KONG = 3;

	/**
	 * Message codes posted from worker threads to mHandler: DK_COMMENT_* for the detail, COMMENT_*
	 * for a full first page, ADD_COMMENT_* for sending, DK_UPDATA_* for "more" pages.
	 */
	private static final int DK_COMMENT_CUSS = 4;
	private static final int DK_COMMENT_FAIL = 5;
	private static final int COMMENT_CUSS = 6;
	private static final int COMMENT_FAIL = 7;
	private static final int ADD_COMMENT_CUSS = 8;
	private static final int ADD_COMMENT_FAIL = 9;
	private static final int MSG_CONNECT_ERROR = 10;
	private static final int DK_UPDATA_CUSS = 11;
	private static final int DK_UPDATA_FAIL = 12;

	private boolean is_send = false; // 是否已发送，只允许发一次评论

	/**
	 * True while the list has no footer, so a full load may still add one.
	 */
	private boolean is_add_footView = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.long_short_reason_content);
		mContext = this;
		// The detail and comment requests read the access token from this user inside their try
		// blocks, so a null user ends there as MSG_CONNECT_ERROR.
		mUser = MainActivity.mUser;
		Intent mIntent = this.getIntent();
		aid = mIntent.getIntExtra("aid", 0);
		img_url = mIntent.getStringExtra("url");
		initControls();
		// Starts the load chain; the dialog shown by getDK stays open until the comment page
		// arrives or a step fails.
		getDK(aid);
	}

	private void initControls() {
		btn_back = (Button) findViewById(R.id.btn_back); // 返回上页
		btn_back.setOnClickListener(this);
		btn_refresh = (Button) findViewById(R.id.btn_refresh); // 刷新
		btn_refresh.setOnClickListener(this);

		lv_content = (ListView) findViewById(R.id.lv_content);
		// 存放多空头内容（ListView头）
		View view = LayoutInflater.from(mContext).inflate(R.layout.long_short_reason_content_head, null);
		tv_content_title = (TextView) view.findViewById(R.id.tv_content_title);
		tv_time = (TextView) view.findViewById(R.id.tv_time);
		tv_name = (TextView) view.findViewById(R.id.tv_name);
		tv_num = (TextView) view.findViewById(R.id.tv_num);
		et_content = (TextView) view.findViewById(R.id.et_content);

		iv_img = (ImageView) view.findViewById(R.id.iv_img); // 头像
		iv_img.setOnClickListener(this);
		// Taken from the activity layout, not from the header, so the big avatar is not part of
		// the scrolling header.
		iv_big_img = (ImageView) findViewById(R.id.iv_big_img); // 头像（大）
		iv_big_img.setOnClickListener(this);

		et_view_duo = (EditText) view.findViewById(R.id.et_view_duo); // 做多理由
		btn_duo = (Button) view.findViewById(R.id.btn_duo);
		btn_duo.setOnClickListener(this);

		et_view_kong = (EditText) view.findViewById(R.id.et_view_kong); // 做空理由
		btn_kong = (Button) view.findViewById(R.id.btn_kong);
		btn_kong.setOnClickListener(this);

		// Added before any adapter is set; from here the header is list position 0, which the
		// setSelection calls in mHandler count in.
		lv_content.addHeaderView(view);

	}

	/**
	 * 控件点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back: // 返回
			finish();
			break;
		case R.id.btn_refresh:// 刷新
			// The detail reload ends in a comment load whose answer replaces the list.
			page = 1;
			// page is reset first so the comment load that follows the detail asks for page 1.
			getDK(aid);
			break;
		case R.id.iv_big_img:// 大图
			iv_big_img.setVisibility(View.GONE);
			break;
		case R.id.iv_img:
			// Copies whatever background iv_img holds at this moment, so the big view shows the
			// small avatar enlarged.
			iv_big_img.setVisibility(View.VISIBLE);
			iv_big_img.setBackgroundDrawable(iv_img.getBackground());
			break;
		case R.id.btn_duo: // 我做多
			// Login state is read from shared preferences under "is_loGIN"; when it is false the
			// user is sent to LoginActivity and nothing is sent.
			if (SharedPreferencesManage.getDataBoolean(mContext, "is_loGIN")) {
				// is_send is shared by both buttons, so after one successful reason of either side
				// both refuse.
				if (is_send) {
					Toast.makeText(mContext, "已经评论过", Toast.LENGTH_SHORT).show();
				} else {
					String content_dou = et_view_duo.getText().toString().trim();
					// Because of trim(), a reason made only of spaces counts as empty.
					if (content_dou.length() == 0) {
						Toast.makeText(mContext, "内容为空", Toast.LENGTH_SHORT).show();
					} else {
						getDKAddComment(aid, DUO, content_dou);
					}
				}
			} else {
				mIntent = new Intent(this, LoginActivity.class);
				startActivity(mIntent);
			}
			break;
		case R.id.btn_kong:// 我做空
			// Same flow as btn_duo, but reads et_view_kong and sends KONG.
			if (SharedPreferencesManage.getDataBoolean(mContext, "is_loGIN")) {
				if (is_send) {
					Toast.makeText(mContext, "已经评论过", Toast.LENGTH_SHORT).show();
				} else {
					String content_kong = et_view_kong.getText().toString().trim();
					if (content_kong.length() == 0) {
						Toast.makeText(mContext, "内容为空", Toast.LENGTH_SHORT).show();
					} else {
						getDKAddComment(aid, KONG, content_kong);
					}
				}
			} else {
				mIntent = new Intent(this, LoginActivity.class);
				startActivity(mIntent);
			}
			break;
		}
	}

	/**
	 * 获取多空头内容详情
	 */
	private void getDK(int _aid) {
		System.out.println("_aid = " + _aid);
		// The dialog is not cancelled on success here: DK_COMMENT_CUSS chains to getDKComment with
		// _isUpData false, which shows none, and COMMENT_CUSS cancels this one.
		mBarDialog = new ProgressBarDialog.Builder(mContext).create();
		mBarDialog.show();
		new Thread() {
			public void run() {
				// Gives this worker thread its own Looper, so code on it that needs one can run.
				// The looper is quit after the request, so loop() at the end serves what is queued
				// and returns.
				Looper.prepare();
				try {
					HttpManager.getDataCenter().getDk(new IDataCenter.IDataCenterEvent() {
						@Override
						public void onDataRequestSucc(String jsonStr) {
							System.out.println("getDK = " + jsonStr);
							try {
								JSONObject result = new JSONObject(jsonStr);
								// Both a "result" key and code 200 are needed; getInt throws
								// JSONException when "code" is missing, which lands in the catch
								// as DK_COMMENT_FAIL.
								if (result.has("result") && result.getInt("code") == 200) {
									JSONObject json = result.optJSONObject("result"); // 多空头内容详情
									// The detail is stored in a field before the message is sent,
									// so the main thread finds it set when COMMENT_CUSS fills the
									// header.
									mLongShortReasonContent = new LongShortReasonContent();
									mLongShortReasonContent.setId(json.optInt("id"));
									mLongShortReasonContent.setTitle(json.optString("title"));
									mLongShortReasonContent.setContent(json.optString("content"));
									mLongShortReasonContent.setTime(json.optString("add_time"));
									mLongShortReasonContent.setName(json.optString("uname"));
									mLongShortReasonContent.setNum(json.optString("clicks"));
									mLongShortReasonContent.setSquare(json.optString("square"));
									mLongShortReasonContent.setSquare_click(json.optInt("square_click"));
									mLongShortReasonContent.setOpposition(json.optString("opposition"));
									mLongShortReasonContent.setOpposition_click(json.optInt("opposition_click"));
									mHandler.sendEmptyMessage(DK_COMMENT_CUSS);
								} else {
									mHandler.sendEmptyMessage(DK_COMMENT_FAIL);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(DK_COMMENT_FAIL);
							}
						}

						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							// errorCode and the body are ignored; the handler shows the connect
							// error toast and cancels the dialog.
							mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
						}
					}, HttpManager.HttpMethod.POST, mUser.getAccess_token(), _aid);
				} catch (Exception e) {
					// Anything thrown while calling the data center, including a null mUser, ends
					// as a connect error.
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * 获取多空头评论
	 */
	private void getDKComment(int _aid, int _type, int _page, int _limit, final boolean _isUpData) {
		// A full load shows no dialog of its own: after getDK it relies on the dialog still open,
		// and after a send it runs with none.
		if (_isUpData) {
			mBarDialog = new ProgressBarDialog.Builder(mContext).create();
			mBarDialog.show();
		}
		new Thread() {
			public void run() {
				// Same short-lived Looper as in getDK.
				Looper.prepare();
				try {
					HttpManager.getDataCenter().getDKComment(new IDataCenter.IDataCenterEvent() {
						@Override
						public void onDataRequestSucc(String jsonStr) {
							System.out.println("LongShortReasonContentActivity_jsonStr= " + jsonStr);
							try {
								JSONObject result = new JSONObject(jsonStr);
								if (result.has("result") && result.getInt("code") == 200) {
									JSONArray jsonArray = result.optJSONArray("result");
									int jsonArraySize = jsonArray.length();
									// Rows go into a fresh list that is only handed over through
									// the message, so the worker never touches mCommentList.
									ArrayList<Comment> rows = new ArrayList<Comment>();
									for (int i = 0; i < jsonArraySize; i++) {
										Comment mComment = new Comment();
										JSONObject json = jsonArray.optJSONObject(i);
										mComment.setId(json.optInt("id"));
										mComment.setType(json.optInt("type"));
										// The author's uid is kept for the avatar click in
										// ListViewAdapter.
										mComment.setuId(json.optInt("uid"));
										mComment.setComment_name(json.optString("uname"));
										mComment.setComment_content(json.optString("content"));
										mComment.setComment_time(json.optString("add_time"));
										mComment.setAvater_url(json.optString("u_img"));
										rows.add(mComment);
									}
									// The handler puts the rows in the shown list on the main
									// thread: a full load replaces it, a "more" load appends to it.
									if (_isUpData) {
										mHandler.obtainMessage(DK_UPDATA_CUSS, rows).sendToTarget(); // 更多评论获取成功
									} else {
										mHandler.obtainMessage(COMMENT_CUSS, rows).sendToTarget();
									}
								} else {
									// A refusal from the server or bad JSON maps to the failure
									// code of the same load kind, and that code only cancels the
									// dialog.
									mHandler.sendEmptyMessage(_isUpData ? DK_UPDATA_FAIL : COMMENT_FAIL);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(_isUpData ? DK_UPDATA_FAIL : COMMENT_FAIL);
							}
						}

						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							// Both load kinds share one connect error code.
							mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
						}
					}, HttpManager.HttpMethod.POST, mUser.getAccess_token(), _aid, _page, _type, _limit);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * 添加多空头评论
	 */
	private void getDKAddComment(int _aid, int _type, String _content) {
		mBarDialog = new ProgressBarDialog.Builder(mContext).create();
		mBarDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					// The request carries the access token, aid, the user's uid, the side (DUO or
					// KONG from the button pressed) and the trimmed text.
					HttpManager.getDataCenter().getDKAddComment(new IDataCenter.IDataCenterEvent() {
						@Override
						public void onDataRequestSucc(String jsonStr) {
							System.out.println("getDKAddComment = " + jsonStr);
							try {
								// Only code 200 means the reason was saved.
								mHandler.sendEmptyMessage(new JSONObject(jsonStr).getInt("code") == 200 ? ADD_COMMENT_CUSS : ADD_COMMENT_FAIL);
							} catch (JSONException e) {
								// A reply that cannot be parsed counts as a failed send.
								mHandler.sendEmptyMessage(ADD_COMMENT_FAIL);
							}
						}

						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							// Unlike the loads, a transport failure here shows the "send failed"
							// toast, not the connect error.
							mHandler.sendEmptyMessage(ADD_COMMENT_FAIL);
						}
					}, HttpManager.HttpMethod.POST, mUser.getAccess_token(), _aid, mUser.getUid(), _type, _content);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * ListView组件适配器
	 */
	class ListViewAdapter extends BaseAdapter {
		/**
		 * Holds the very list it is given, not a copy; the handler appends to mCommentList and
		 * then builds a new adapter on it.
		 */
		private Context mContext = null;
		private LayoutInflater mInflater = null;
		private ArrayList<Comment> mList = null;

		public ListViewAdapter(Context _context, ArrayList<Comment> _list) {
			mContext = _context;
			mInflater = LayoutInflater.from(mContext);
			mList = _list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position, not the comment's own id.
			return position;
		}

		/**
		 * Cached child views of one row, stored as the row's tag so a recycled row skips
		 * findViewById.
		 */
		class CommentHolder {
			ImageView iv_avater = null;
			TextView tv_name = null;
			TextView tv_time = null;
			TextView tv_type = null;
			TextView tv_content = null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CommentHolder holder;
			// For a recycled row the tag holds the holder made in this branch.
			if (convertView == null) {
				holder = new CommentHolder();
				convertView = mInflater.inflate(R.layout.long_short_reason_comment_item, null);
				holder.iv_avater = (ImageView) convertView.findViewById(R.id.iv_pic);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
				holder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				convertView.setTag(holder);
			} else {
				holder = (CommentHolder) convertView.getTag();
			}
			// final so the click listener below captures this row's comment.
			final Comment mComment = mList.get(position);
			String avater_url = mComment.getAvater_url();
			// Only a non-blank URL loads an image and links to the author's profile.
			if (avater_url.trim().length() != 0) {
				AsyncImageLoader.getImageLoader().loadBackground(holder.iv_avater, avater_url);
				holder.iv_avater.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						int uid = mComment.getuId();
						Intent mIntent = new Intent(mContext, PersonalCenterActivity.class);
						mIntent.putExtra("uid", uid);
						// Uses the enclosing activity's startActivity and passes the comment
						// author's uid.
						startActivity(mIntent);
					}
				});
			} else {
				// A recycled row keeps no other user's avatar nor its profile link.
				holder.iv_avater.setBackgroundDrawable(null);
				holder.iv_avater.setOnClickListener(null);
			}
			holder.tv_name.setText(mComment.getComment_name());
			holder.tv_content.setText(mComment.getComment_content());
			holder.tv_type.setText(mComment.getType());
			holder.tv_time.setText(DateUtils.getFormatTime(mComment.getComment_time()));
			return convertView;
		}
	}

	/**
	 * 页面消息管理
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The detail arrived; fetch the first comment page without a new dialog.
			case DK_COMMENT_CUSS:
				// type stays DUO_KONG.
				getDKComment(aid, type, page, limit, false); // 根据多空头ID获取评论
				break;
			// The detail failed, so no comment load follows; this closes the getDK dialog.
			case DK_COMMENT_FAIL:
				mBarDialog.cancel();
				break;
			case COMMENT_CUSS:
				// A full load replaces the list object, dropping earlier pages; every path that
				// starts one has page at 1.
				mCommentList = (ArrayList<Comment>) msg.obj;
				// The header fields come from mLongShortReasonContent, which getDK set before its
				// success message.
				tv_content_title.setText(mLongShortReasonContent.getTitle());
				et_content.setText(mLongShortReasonContent.getContent());
				tv_time.setText(DateUtils.getFormatTime(mLongShortReasonContent.getTime()));
				tv_name.setText(mLongShortReasonContent.getName());
				tv_num.setText("浏览量：" + mLongShortReasonContent.getNum());
				if (img_url != null) {
					AsyncImageLoader.getImageLoader().loadBackground(iv_img, img_url);
				}
				// The "more" footer is built when a full load filled a whole page of 4 and the list
				// has none; is_add_footView keeps refreshes from adding a second one.
				if (mCommentList.size() >= 4 && is_add_footView) {
					// Kept in a field, so the click handler can remove it and add it back later.
					footView = LayoutInflater.from(mContext).inflate(R.layout.listview_footview, null);
					TextView tv_more = (TextView) footView.findViewById(R.id.tv_more);
					tv_more.setText("更多评论");
					tv_more.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// page advances before the request so DK_UPDATA_CUSS sees the page
							// just asked for; removing the footer stops a second tap while the
							// page loads.
							page++;
							lv_content.removeFooterView(footView);
							getDKComment(aid, type, page, limit, true);
						}
					});
					lv_content.addFooterView(footView);
					is_add_footView = false;
				}
				lv_content.setAdapter(new ListViewAdapter(mContext, mCommentList));
				// After a send, scrolls to list position 2, the second comment row, since the
				// header is position 0.
				if (is_send) {
					lv_content.setSelection(2);
				}
				// Closes the getDK dialog; after a send it is already closed, and cancelling it
				// again changes nothing.
				mBarDialog.cancel();
				break;
			case COMMENT_FAIL:
				mBarDialog.cancel();
				break;
			case ADD_COMMENT_CUSS:
				Toast.makeText(mContext, "发送成功", Toast.LENGTH_SHORT).show();
				// Set before the reload so COMMENT_CUSS scrolls, and it blocks further sends for
				// this activity instance.
				is_send = true;
				et_view_duo.setText("");
				et_view_kong.setText("");
				// The send dialog closes here, and the reload that follows shows none.
				mBarDialog.cancel();
				page = 1;
				getDKComment(aid, type, page, limit, false); // 根据多空头ID获取评论
				break;
			case ADD_COMMENT_FAIL:
				Toast.makeText(mContext, "发送失败，请重新发送", Toast.LENGTH_SHORT).show();
				mBarDialog.cancel();
				break;
			case MSG_CONNECT_ERROR:
				Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
				mBarDialog.cancel();
				break;
			case DK_UPDATA_CUSS:// 更多评论
				// Appends to the same list the current adapter holds.
				mCommentList.addAll((ArrayList<Comment>) msg.obj);
				// Example: limit 4, page 2, 8 rows in all, so another page may exist and the
				// footer returns; with 6 rows it stays off.
				if (mCommentList.size() == page * limit) { // 如果有更多评论
					lv_content.addFooterView(footView);
				}
				// Without the footer, the next full load (refresh, send) may build it again.
				is_add_footView = lv_content.getFooterViewsCount() == 0;
				lv_content.setAdapter(new ListViewAdapter(mContext, mCommentList));
				// Selects position (page - 1) * limit, e.g. 4 for page 2; with the header at
				// position 0, that is the last row of the previous page.
				lv_content.setSelection((page - 1) * limit);
				mBarDialog.cancel();
				break;
			case DK_UPDATA_FAIL:
				// A failed "more" page keeps page advanced and the footer removed.
				mBarDialog.cancel();
				break;
			}
		}
	};

}
