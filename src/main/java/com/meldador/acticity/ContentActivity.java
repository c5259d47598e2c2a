/*
 * Shows one content item by id: onCreate reads the id and a favorite flag from the launching
 * intent, wires up the views, then starts a worker thread whose JSON reply is parsed into a
 * Content and posted to a main-thread Handler, which fills the views and closes the progress
 * dialog. A popup panel offers voting, commenting and adding or removing a favorite; each of these
 * first checks the stored login flag and opens the login screen when it is false. The font dialog
 * switches between three size presets. When the favorite extra is true, leaving by the back button
 * or back key returns RESULT_OK with whether the favorite was removed.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldador.R;
import com.meldador.datacenter.HttpManager;
import com.meldador.datacenter.IDataCenter;
import com.meldador.mode.Content;
import com.meldador.mode.User;
import com.meldador.tools.AsyncImageLoader;
import com.meldador.tools.DateUtils;
import com.meldador.weibo.SharedPreferencesManage;
import com.meldador.widget.progressbar_dialog.ProgressBarDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentActivity extends Activity implements View.OnClickListener {
	/**
	 * Message codes posted by the worker threads to mHandler; every case there ends by cancelling
	 * the current progress dialog.
	 */
	private final static int CONTENT_CUSS = 1;
	private final static int CONTENT_FAIL = 2;
	private final static int MSG_CONNECT_ERROR = 3;
	private final static int FAVORITE_CUSS = 4;
	private final static int FAVORITE_FAIL = 5;
	private final static int DATA_DEL_SUCC = 6;
	private final static int DATA_DEL_FAIL = 7;
	/**
	 * Body sizes passed to setTextSize, which reads a bare number as scaled pixels; each title
	 * preset is ten larger than its body preset (20/30, 15/25, 10/20).
	 */
	private final static int TEXT_SIZE_B = 20;
	private final static int TEXT_SIZE_M = 15;
	private final static int TEXT_SIZE_S = 10;
	private final static int TEXT_TITLE_SIZE_B = 30;
	private final static int TEXT_TITLE_SIZE_M = 25;
	private final static int TEXT_TITLE_SIZE_S = 20;
	/**
	 * Both stay 0 until a choice is made in the font dialog, and setTextFontsize is only called
	 * after both have been set.
	 */
	private int title_size = 0;
	private int content_size = 0;
	private Context mContext = null;
	private Intent mIntent = null;
	/**
	 * Index of the current preset in the font dialog list: 0 big, 1 middle, 2 small; it starts at
	 * 1 to match the middle sizes applied in initControls.
	 */
	private int textSize_flag = 1;
	private Button btn_back = null;
	private TextView tv_content_title = null;
	private TextView tv_content_time = null;
	private TextView tv_content_name = null;
	private TextView tv_content_num_hint = null;
	private TextView tv_content_num = null;
	private ImageView iv_content_img = null;
	private LinearLayout ll_content_big_img = null;
	private ImageView iv_content_big_img = null;
	private TextView tv_content_text = null;
	private Button btn_text_fontsize = null;
	private Button btn_text_comment = null;
	private Button btn_text_more = null;
	private LinearLayout ll_text_more = null;
	private Button btn_text_favorite = null;
	private Button btn_text_vote = null;
	private Button btn_text_cancel = null;
	/**
	 * Read from MainActivity's static field; onCreate immediately calls getAccess_token on it, so
	 * it must already be set when this screen opens.
	 */
	private User mUser = null;
	private int id = 0;
	/**
	 * is_favorite decides both whether the favorite button removes or adds and whether a result is
	 * returned; is_cancel_favorite becomes true only when a DATA_DEL_SUCC message arrives.
	 */
	private boolean is_favorite = false;
	private boolean is_cancel_favorite = false;
	/**
	 * Each request method replaces this with a new dialog, and the handler cancels whichever
	 * dialog was created last.
	 */
	private ProgressBarDialog mBarDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content);
		mContext = this;
		mUser = MainActivity.mUser;
		Intent it = getIntent();
		// A missing id extra falls back to 0, which is still sent to the server.
		id = it.getIntExtra("id", 0);
		is_favorite = it.getBooleanExtra("favorite", false);
		initControls();
		// Must run after initControls, because the reply handler writes into the views found
		// there.
		getContent(mUser.getAccess_token(), id);
	}
	private void initControls() {
		btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		tv_content_title = (TextView)findViewById(R.id.tv_content_title);
		tv_content_title.setTextSize(TEXT_TITLE_SIZE_M);
		tv_content_time = (TextView)findViewById(R.id.tv_content_time);
		tv_content_time.setTextSize(TEXT_SIZE_M);
		tv_content_name = (TextView)findViewById(R.id.tv_content_name);
		tv_content_name.setTextSize(TEXT_SIZE_M);
		tv_content_num_hint = (TextView)findViewById(R.id.tv_content_num_hint);
		tv_content_num_hint.setTextSize(TEXT_SIZE_M);
		tv_content_num = (TextView)findViewById(R.id.tv_content_num);
		tv_content_num.setTextSize(TEXT_SIZE_M);
		iv_content_img = (ImageView)findViewById(R.id.iv_content_img);
		iv_content_img.setOnClickListener(this);
		ll_content_big_img = (LinearLayout)findViewById(R.id.ll_content_big_img);
		iv_content_big_img = (ImageView)findViewById(R.id.iv_content_big_img);
		iv_content_big_img.setOnClickListener(this);
		tv_content_text = (TextView)findViewById(R.id.tv_content_text);
		tv_content_text.setTextSize(TEXT_SIZE_M);
		btn_text_fontsize = (Button)findViewById(R.id.btn_text_fontsize);
		btn_text_fontsize.setOnClickListener(this);
		btn_text_comment = (Button)findViewById(R.id.btn_text_comment);
		btn_text_comment.setOnClickListener(this);
		btn_text_more = (Button)findViewById(R.id.btn_text_more);
		btn_text_more.setOnClickListener(this);
		ll_text_more = (LinearLayout)findViewById(R.id.ll_text_more);
		btn_text_vote = (Button)findViewById(R.id.btn_text_vote);
		btn_text_vote.setOnClickListener(this);
		btn_text_favorite = (Button)findViewById(R.id.btn_text_favorite);
		btn_text_favorite.setOnClickListener(this);
		// When opened from favorites, the same button becomes the remove action; onClick branches
		// on is_favorite to match.
		if(is_favorite) {
			btn_text_favorite.setText(R.string.content_cancel_favorite);
		}
		btn_text_cancel = (Button)findViewById(R.id.btn_text_cancel);
		btn_text_cancel.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {

			switch(v.getId()) {
			case R.id.btn_back:
				// Hands back whether the favorite was removed, so the caller can refresh its list;
				// without the favorite extra no result is set.
				if(is_favorite) {
					mIntent = new Intent(this, MyFavoriteActivity.class);
					mIntent.putExtra("favorite", is_cancel_favorite);
					setResult(Activity.RESULT_OK, mIntent);
				}
				finish();
				break;
			case R.id.btn_text_fontsize:
				// Choosing an item applies the sizes at once; the "确定" button has no listener and
				// only dismisses the dialog. The checked item is textSize_flag, so reopening shows
				// the current preset.
				new AlertDialog.Builder(this).setTitle("字体大小").setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(new String[]{"大", "中", "小"}, textSize_flag, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case 0:
							textSize_flag = 0;
							content_size = TEXT_SIZE_B;
							title_size = TEXT_TITLE_SIZE_B;
							setTextFontsize();
							break;
						case 1:
							textSize_flag = 1;
							content_size = TEXT_SIZE_M;
							title_size = TEXT_TITLE_SIZE_M;
							setTextFontsize();
							break;
						case 2:
							textSize_flag = 2;
							content_size = TEXT_SIZE_S;
							title_size = TEXT_TITLE_SIZE_S;
							setTextFontsize();
							break;
						}
					}
				})
				.setNegativeButton("确定", null).show();
				break;
			case R.id.btn_text_comment:
				// The login flag is read from shared preferences under the key "is_loGIN"; the
				// same key is used for vote and favorite.
				if(SharedPreferencesManage.getDataBoolean(mContext, "is_loGIN")) {
					mIntent = new Intent(mContext, CommentActivity.class);
					mIntent.putExtra("aid", id);
					startActivity(mIntent);
				}else {
		        	mIntent = new Intent(this,LoginActivity.class);
					startActivity(mIntent);
		        }
				break;
			case R.id.btn_text_more:
				if(ll_text_more.getVisibility() == View.VISIBLE) {
					ll_text_more.setVisibility(View.GONE);
				}else {
					ll_text_more.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.iv_content_img:
				// The enlarged view reuses the thumbnail's current drawable, so it shows nothing
				// until the async image load has finished.
				ll_content_big_img.setVisibility(View.VISIBLE);
				iv_content_big_img.setImageDrawable(iv_content_img.getDrawable());
				break;
			case R.id.iv_content_big_img:
				ll_content_big_img.setVisibility(View.GONE);
				iv_content_big_img.setBackgroundDrawable(null);
				break;
			case R.id.btn_text_vote:
				if(SharedPreferencesManage.getDataBoolean(mContext, "is_loGIN")) {
					mIntent = new Intent(mContext, VoteActivity.class);
					mIntent.putExtra("aid", id);
					mIntent.putExtra("title", tv_content_title.getText().toString());
					startActivity(mIntent);
				}else {
		        	mIntent = new Intent(this,LoginActivity.class);
					startActivity(mIntent);
				}
				break;
			case R.id.btn_text_favorite:
				if(SharedPreferencesManage.getDataBoolean(mContext, "is_loGIN")) {
					if(is_favorite) {
						// Removing passes page and limit as 0, which is the same as the add
						// request in getAddFavorite.
						setCancelFavorite(id, "del", 0, 0);
					}else {
						getAddFavorite(id);
					}
				}else {
		        	mIntent = new Intent(this,LoginActivity.class);
					startActivity(mIntent);
				}
				break;
			case R.id.btn_text_cancel:
				ll_text_more.setVisibility(View.GONE);
				break;
			default:
				break;
			}
	}
	/**
	 * Written by the worker thread in getContent and read on the main thread only after
	 * CONTENT_CUSS is posted.
	 */
	private Content mContent = null;
	@Override
	protected void onDestroy() {
		iv_content_img.setBackgroundDrawable(null);
		System.gc();
		super.onDestroy();
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// every back key event is consumed here; only the first press finishes
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Key repeats and the key-up event are swallowed without action, so holding back
			// finishes only once.
			if (event.getAction()== KeyEvent.ACTION_DOWN && event.getRepeatCount()== 0) {
				if(is_favorite) {
					mIntent = new Intent(this, MyFavoriteActivity.class);
					mIntent.putExtra("favorite", is_cancel_favorite);
					setResult(Activity.RESULT_OK, mIntent);
				}
				finish();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	/**
	 * Created during field initialisation on the main thread with the no-argument constructor, so
	 * it is bound to the main looper and all view updates from the workers run here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// A parse failure or a non-200 code shows nothing; the dialog is still cancelled
			// below.
			case CONTENT_FAIL:
				break;
			case MSG_CONNECT_ERROR:
				Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
				break;
			case CONTENT_CUSS:
				tv_content_title.setText(mContent.getTitle());
				tv_content_time.setText(DateUtils.getFormatTime(mContent.getTime()));
				tv_content_name.setText(mContent.getName());
				tv_content_num.setText(mContent.getClick_num());
				tv_content_text.setText(mContent.getText());
				String imgUrl = mContent.getImgUrl();
				// optString gives an empty string when img_url is absent, so the trimmed length
				// check skips the image load in that case.
				if(imgUrl.trim().length() != 0){
					AsyncImageLoader.getImageLoader().loadImage(iv_content_img, imgUrl);
				}
				break;
			case FAVORITE_CUSS:
				Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
				ll_text_more.setVisibility(View.GONE);
				break;
			case FAVORITE_FAIL:
				ll_text_more.setVisibility(View.GONE);
				break;
			case DATA_DEL_SUCC:
				Toast.makeText(mContext, "取消成功", Toast.LENGTH_SHORT).show();
				is_cancel_favorite = true;
				ll_text_more.setVisibility(View.GONE);
				break;
			case DATA_DEL_FAIL:
				Toast.makeText(mContext, "取消失败，请重试", Toast.LENGTH_SHORT).show();
				ll_text_more.setVisibility(View.GONE);
				break;
			default:
				break;
			}
			// Runs for every message code, including unknown ones, so each request closes its
			// dialog once it finishes.
			mBarDialog.cancel();
		}
	};
	private void setTextFontsize() {
		tv_content_name.setTextSize(content_size);
		tv_content_num.setTextSize(content_size);
		tv_content_text.setTextSize(content_size);
		tv_content_time.setTextSize(content_size);
		tv_content_title.setTextSize(title_size);
	}
	/**
	 * Shows a progress dialog and fetches the item on a new thread; results reach the UI only
	 * through mHandler messages.
	 */
	private void getContent(final String _access_token, final int _id) {
		mBarDialog = new ProgressBarDialog.Builder(mContext).create();
    	mBarDialog.show();
		new Thread() {
	        public void run() {
	        	// Gives this worker thread a Looper, so code on it that needs one (such as
	        	// Toast.makeText in getAddFavorite) can run.
	        	Looper.prepare();
				try {
					HttpManager.getDataCenter().getContent(new IDataCenter.IDataCenterEvent() {
						@Override
						public void onDataRequestSucc(String jsonStr) {
							System.out.println("ContentActivity___jsonStr = " + jsonStr);
							try {
								JSONObject result = new JSONObject(jsonStr);
								// Success needs both a "result" key and code 200; with && the code
								// is not read when "result" is missing. getInt throws if "code" is
								// absent, which lands in the catch. For example
								// {"code":200,"result":{…}} posts CONTENT_CUSS, while {"code":500}
								// posts CONTENT_FAIL.
								if(result.has("result") && (result.getInt("code") == 200)) {
									JSONObject json = result.optJSONObject("result");
									mContent = new Content();
									// The opt getters return 0 or an empty string for missing keys
									// instead of throwing, so a partial result still displays.
									mContent.setId(json.optInt("id"));
									mContent.setTitle(json.optString("title"));
									mContent.setTime(json.optString("add_time"));
									mContent.setName(json.optString("uname"));
									mContent.setClick_num(json.optString("clicks"));
									mContent.setText(json.optString("content"));
									mContent.setImgUrl(json.optString("img_url"));
									mHandler.sendEmptyMessage(CONTENT_CUSS);
								}else {
									mHandler.sendEmptyMessage(CONTENT_FAIL);
								}
							} catch (JSONException e) {
								mHandler.sendEmptyMessage(CONTENT_FAIL);
							}
						}
						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
						}
					}, HttpManager.HttpMethod.POST, _access_token, _id);
				} catch (Exception e) {
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
				// quitSafely before loop lets loop deliver any messages already due and then
				// return, so the thread ends instead of blocking.
				Looper.myLooper().quitSafely();
				Looper.loop();
	        }
	    }.start();
	}
	/**
	 * Sends a favorite request with the given action (the only caller passes "del") using the
	 * logged-in user's token and uid, then reports DATA_DEL_SUCC or DATA_DEL_FAIL.
	 */
	private void setCancelFavorite(final int _aid, final String _action, final int _page, final int _limit) {
		mBarDialog = new ProgressBarDialog.Builder(mContext).create();
    	mBarDialog.show();
		new Thread() {
	        public void run() {
	        	Looper.prepare();
				try {
					HttpManager.getDataCenter().getFavorite(new IDataCenter.IDataCenterEvent() {
						@Override
						public void onDataRequestSucc(String jsonStr) {
							try {
								JSONObject result = new JSONObject(jsonStr);
								if(result.has("result") && (result.getInt("code") == 200)) {
									// This message is what sets is_cancel_favorite, which the back
									// handlers return to the caller.
									mHandler.sendEmptyMessage(DATA_DEL_SUCC);
								}else {
									mHandler.sendEmptyMessage(DATA_DEL_FAIL);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(DATA_DEL_FAIL);
							}
						}
						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							// Network failures show the generic connection error rather than the
							// removal failure toast.
							mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
						}
					}, HttpManager.HttpMethod.POST, mUser.getAccess_token(), mUser.getUid(), _aid, _action, _page, _limit);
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
	 * Sends the same favorite request as setCancelFavorite with action "add", reporting
	 * FAVORITE_CUSS or FAVORITE_FAIL.
	 */
	private void getAddFavorite(final int _aid) {
		mBarDialog = new ProgressBarDialog.Builder(mContext).create();
    	mBarDialog.show();
		new Thread() {
	        public void run() {
	        	Looper.prepare();
				try {
					HttpManager.getDataCenter().getFavorite(new IDataCenter.IDataCenterEvent() {
						@Override
						public void onDataRequestSucc(String jsonStr) {
							try {
								JSONObject result = new JSONObject(jsonStr);
								if(result.has("result") && (result.getInt("code") == 200)) {
									mHandler.sendEmptyMessage(FAVORITE_CUSS);
								}else {
									// Code 409 gets its own toast; any other non-success code gets
									// the generic failure toast. Both are made on this worker
									// thread, which relies on the Looper prepared at the top of
									// run, before FAVORITE_FAIL is posted to close the panel and
									// dialog.
									if(result.getInt("code") == 409) {
										Toast.makeText(mContext, "已经收藏过了", Toast.LENGTH_SHORT).show();
									}else {
										Toast.makeText(mContext, "收藏失败", Toast.LENGTH_SHORT).show();
									}
									mHandler.sendEmptyMessage(FAVORITE_FAIL);
								}
							} catch (JSONException e) {
								mHandler.sendEmptyMessage(FAVORITE_FAIL);
							}
						}
						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
						}
					}, HttpManager.HttpMethod.POST, mUser.getAccess_token(), mUser.getUid(), _aid, "add", 0, 0);
				} catch (Exception e) {
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
				// As in getContent, loop drains messages already due on this thread's queue and
				// then returns.
				Looper.myLooper().quitSafely();
				Looper.loop();
	        }
	    }.start();
	}
}
