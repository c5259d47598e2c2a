/*
 * Lists the comments on one item, keyed by the aid extra, and lets the user post a new one.
 * getComment and getAddCommtent each show a progress dialog, run their request on a new thread and
 * post a message code to mHandler, whose handleMessage changes views on the main thread and
 * cancels the dialog. A first load replaces mList and the adapter and adds a "more" footer when
 * the page is full; each footer tap asks for the next page and appends it. A successful post
 * clears the input and reloads from page 1.
 */
package com.meldador.acticity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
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
import com.meldador.mode.User;
import com.meldador.tools.AsyncImageLoader;
import com.meldador.tools.DateUtils;
import com.meldador.widget.progressbar_dialog.ProgressBarDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for both the back and send buttons, which onClick tells apart by view
 * id.
 */
public class CommentActivity extends Activity implements View.OnClickListener {

	private Button btn_back = null;
	private ListView lv_send_content = null;
	private EditText et_send = null;
	private Button btn_send = null;

	private Context mContext = null;
	private User mUser = null;
	/**
	 * The shown rows; COMMENT_CUSS replaces the whole list and UPDATA_CUSS grows it, both on the
	 * main thread.
	 */
	private ArrayList<Comment> mList = new ArrayList<Comment>();

	private ProgressBarDialog mBarDialog = null;

	/**
	 * Message codes: success and failure pairs for the first load, a post and a next page, plus
	 * MSG_CONNECT_ERROR for transport failures in any request.
	 */
	private static final int COMMENT_CUSS = 0x0001;
	private static final int COMMENT_FAIL = 0x0002;
	private static final int ADD_COMMENT_CUSS = 0x0003;
	private static final int ADD_COMMENT_FAIL = 0x0004;
	private static final int MSG_CONNECT_ERROR = 0x0005;
	private static final int UPDATA_CUSS = 0x0006;
	private static final int UPDATA_FAIL = 0x0007;
	private int aid = 0;
	private int page = 1;
	private int limit = 10;
	private ListViewAdapter mAdapter = null;
	/**
	 * Kept so a later page or a reload can remove the footer that COMMENT_CUSS added.
	 */
	private View footView = null;

	private Handler mHandler = new Handler() {

		// Unlike dispatchMessage, handleMessage makes each listed case cancel the dialog itself;
		// an unknown code leaves it open.
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case COMMENT_CUSS:
				// The worker hands the rows over in the message, so the shown list changes only
				// here, on the main thread, right before its new adapter is set.
				mList = (ArrayList<Comment>) msg.obj;
				// 一页已满时添加"更多评论"底部视图
				if (mList.size() == page * limit) {
					// With page 1 and limit 10, a first load of exactly 10 rows adds the footer; 9
					// rows do not.
					footView = LayoutInflater.from(mContext).inflate(
							R.layout.listview_footview, null);
					TextView tv_more = (TextView) footView
							.findViewById(R.id.tv_more);
					tv_more.setText("更多评论");
					tv_more.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							// The counter rises before the request, and the UPDATA_CUSS case reads
							// it to pick the row to scroll to.
							page = page + 1;
							getComment(aid, page, limit, true);
						}
					});
					lv_send_content.addFooterView(footView);
				}
				// 获取评论成功,设置数据到list
				mAdapter = new ListViewAdapter(mContext, mList);
				lv_send_content.setAdapter(mAdapter);
				mBarDialog.cancel();
				break;
			case COMMENT_FAIL:
				// 获取评论失败
				mBarDialog.cancel();
				break;
			case ADD_COMMENT_CUSS:
				Toast.makeText(mContext, "发送成功", Toast.LENGTH_SHORT).show();
				et_send.setText("");
				// Cancelled before getComment below shows a new dialog, because the field then
				// points to the new one.
				mBarDialog.cancel();
				// Reloads from the first page, where the new comment is; COMMENT_CUSS adds the
				// footer again, so the old one goes.
				page = 1;
				lv_send_content.removeFooterView(footView);
				getComment(aid, page, limit, false);
				break;
			case ADD_COMMENT_FAIL:
				Toast.makeText(mContext, "发送失败，请重新发送", Toast.LENGTH_SHORT)
						.show();
				mBarDialog.cancel();
				break;
			case UPDATA_CUSS:
				// Only a page that came back short is the last one, and then the footer goes.
				// For example, page 3 with limit 10 holding 2 comments removes it.
				ArrayList<Comment> rows = (ArrayList<Comment>) msg.obj;
				mList.addAll(rows);
				if (rows.size() < limit) {
					lv_send_content.removeFooterView(footView);
				}
				mAdapter = new ListViewAdapter(mContext, mList);
				lv_send_content.setAdapter(mAdapter);
				// Scrolls to the first row of the new page, for example row 20 for page 3 with
				// limit 10.
				lv_send_content.setSelection((page - 1) * limit);
				mBarDialog.cancel();
				break;

			case UPDATA_FAIL:
				mBarDialog.cancel();
				break;
			case MSG_CONNECT_ERROR:
				Toast.makeText(mContext, R.string.connect_error,
						Toast.LENGTH_SHORT).show();
				mBarDialog.cancel();
				break;
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the first request, whose dialog builder needs it.
		mContext = this;
		setContentView(R.layout.comment);

		// aid is 0 when the extra is absent; it keys both loading and posting.
		aid = getIntent().getIntExtra("aid", 0);

		mUser = MainActivity.mUser;
		initControls();
		getComment(aid, page, limit, false);
	}

	private void initControls() {
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		lv_send_content = (ListView) findViewById(R.id.lv_send_contnet);
		et_send = (EditText) findViewById(R.id.et_sned);
		btn_send = (Button) findViewById(R.id.btn_send);
		btn_send.setOnClickListener(this);
	}

	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		case R.id.btn_send:
			String str = et_send.getText().toString();
			// Passes the text as typed to the post request.
			getAddCommtent(aid, str);
			break;
		}

	}

	// 获取评论

	private void getComment(final int _aid, final int _page, final int _limit,
			final boolean _isUpData) {
		// Each call makes a new dialog and overwrites the field that the handler cancels.
		mBarDialog = new ProgressBarDialog.Builder(mContext).create();
		mBarDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					// The arguments after the method are the access token, aid, page and limit.
					HttpManager.getDataCenter().getComment(
							new IDataCenter.IDataCenterEvent() {

								@Override
								public void onDataRequestSucc(String jsonStr) {
									// Prints the raw response to standard output.
									System.out
											.println("commentActivity_comment = "
													+ jsonStr);
									try {
										JSONObject result = new JSONObject(
												jsonStr);
										// Here result holds an array of comments; it must be
										// present along with code 200, and a missing code throws
										// into the catch below.
										if (result.has("result")
												&& result.getInt("code") == 200) {
											JSONArray jsonArray = result
													.optJSONArray("result");
											ArrayList<Comment> rows = new ArrayList<Comment>();
											int jsonArray_size = jsonArray
													.length();

											for (int i = 0; i < jsonArray_size; i++) {
												Comment mComment = new Comment();
												JSONObject json = jsonArray
														.optJSONObject(i);
												mComment.setId(json
														.optInt("id"));
												mComment.setuId(json
														.optInt("uid"));
												mComment.setAvater_url(json
														.optString("u_img"));
												mComment.setComment_name(json
														.optString("uname"));
												mComment.setComment_time(json
														.optString("add_time"));
												mComment.setComment_content(json
														.optString("content"));
												// Collected here; the handler puts them in the
												// shown list: a full load replaces it, "more"
												// appends to it.
												rows.add(mComment);
											}

											// _isUpData picks append-and-scroll over replacing the
											// list.
											if (_isUpData) {
												mHandler.obtainMessage(UPDATA_CUSS, rows).sendToTarget();
											} else {
												mHandler.obtainMessage(COMMENT_CUSS, rows).sendToTarget();
											}

										} else {
											// 获取评论失败
											mHandler.sendEmptyMessage(COMMENT_FAIL);
										}

									} catch (JSONException e) {

										// A parse error in either mode reports COMMENT_FAIL, which
										// only closes the dialog.
										mHandler.sendEmptyMessage(COMMENT_FAIL);
									}

								}

								@Override
								public void onDataRequestFail(int errorCode,
										String jsonStr) {
									mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
								}
							}, HttpManager.HttpMethod.POST, mUser.getAccess_token(), _aid,
							_page, _limit);
				} catch (Exception e) {
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
				// Quitting before loop() lets loop() drain what is queued on this thread's looper
				// and return, so the thread ends.
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();

	}

	// 添加评论
	private void getAddCommtent(final int _aid, final String _content) {
		mBarDialog = new ProgressBarDialog.Builder(mContext).create();
		mBarDialog.show();
		new Thread() {
			public void run() {

				Looper.prepare();
				try {
					// Posts the comment with the access token, aid, the current user's uid and the
					// text.
					HttpManager.getDataCenter().getAddComment(
							new IDataCenter.IDataCenterEvent() {

								@Override
								public void onDataRequestSucc(String jsonStr) {
									try {
										JSONObject result = new JSONObject(
												jsonStr);
										// Only code 200 counts, and no result key is needed; a
										// missing code throws into the catch and counts as
										// failure.
										if (result.getInt("code") == 200) {
											// 发表评论成功
											mHandler.sendEmptyMessage(ADD_COMMENT_CUSS);
										} else {
											// 发表评论失败
											mHandler.sendEmptyMessage(ADD_COMMENT_FAIL);
										}
									} catch (JSONException e) {
										mHandler.sendEmptyMessage(ADD_COMMENT_FAIL);
									}
								}

								@Override
								public void onDataRequestFail(int errorCode,
										String jsonStr) {
									mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
								}
							}, HttpManager.HttpMethod.POST, mUser.getAccess_token(), _aid,
							mUser.getUid(), _content);
				} catch (Exception e) {

					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);

				}

				// As in getComment, quitting first makes loop() return once the queue drains.
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * Binds Comment rows to comment_item views; it keeps the list passed in, so appends made by
	 * UPDATA_CUSS show through it.
	 */
	class ListViewAdapter extends BaseAdapter {
		private Context mContext = null;
		private LayoutInflater mInflater = null;
		private ArrayList<Comment> mList = null;

		public ListViewAdapter(Context _context, ArrayList<Comment> _list) {
			mContext = _context;
			mInflater = LayoutInflater.from(mContext);
			mList = _list;
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			CommentHolder holder = null;
			// A recycled view already carries its holder in its tag, so the four lookups run only
			// when a row is first inflated.
			if (convertView == null) {
				holder = new CommentHolder();
				convertView = mInflater
						.inflate(R.layout.comment_item, null);
				holder.iv_avater = (ImageView) convertView
						.findViewById(R.id.iv_comment_avatar);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_comment_name);
				holder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_comment_time);
				holder.tv_content = (TextView) convertView
						.findViewById(R.id.tv_comment_content);
				convertView.setTag(holder);
			} else {
				holder = (CommentHolder) convertView.getTag();
			}

			Comment mComment = mList.get(position);
			String avater_url = mComment.getAvater_url();

			if (avater_url.trim().length() != 0) {
				// Loads the portrait asynchronously into the row's avatar view.
				AsyncImageLoader.getImageLoader().loadPortrait(mContext,
						holder.iv_avater, avater_url);
			} else {
				// A recycled row keeps no other user's avatar.
				holder.iv_avater.setImageDrawable(null);
			}
			holder.tv_name.setText(mComment.getComment_name());
			// The time comes from the response as a string and DateUtils formats it.
			holder.tv_time.setText(DateUtils.getFormatTime(mComment
					.getComment_time()));
			holder.tv_content.setText(mComment.getComment_content());

			return convertView;
		}

		/**
		 * Caches the avatar and the three text views of one comment row.
		 */
		class CommentHolder {
			ImageView iv_avater = null;
			TextView tv_name = null;
			TextView tv_time = null;
			TextView tv_content = null;
		}
	}

}
