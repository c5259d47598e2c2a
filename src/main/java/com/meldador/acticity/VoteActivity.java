/*
 * Shows the three vote counts for the article whose id and title come in the intent, and lets the
 * user cast a vote. onCreate calls getVote. Its worker thread stores the counts in good_num,
 * common_num and bad_num, then posts GET_VOTE_CUSS so that mHandler redraws them on the main
 * thread. A vote button records its type in click_vote_type and calls getAddVote; on success the
 * handler adds one to the matching count locally rather than fetching the counts again. Both
 * requests open a progress dialog that the handler cancels after any reply message.
 */
package com.meldador.acticity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meldador.R;
import com.meldador.datacenter.HttpManager;
import com.meldador.datacenter.IDataCenter;
import com.meldador.mode.User;
import com.meldador.widget.progressbar_dialog.ProgressBarDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 投票
 */
public class VoteActivity extends Activity implements OnClickListener{

	/**
	 * These strings are sent as the vote type and are also the JSON keys that getVote reads the
	 * counts from.
	 */
	private static final String VOTE_COMMON = "ordinary";		//中等
	private static final String VOTE_BAD = "no_good";			//差
	private static final String VOTE_GOOD = "good";				//很好
	private static final int GET_VOTE_CUSS = 1;					//获取投票成功
	private static final int GET_VOTE_FAIL = 2;					//获取投票失败
	private static final int ADD_VOTE_CUSS = 3;					//添加投票成功
	private static final int ADD_VOTE_FAIL = 4;					//添加投票失败
	private static final int MSG_CONNECT_ERROR = 5;			//网络异常
	
	/**
	 * Stays empty until a vote button is pressed; ADD_VOTE_CUSS compares it with the three type
	 * constants to pick the count to raise.
	 */
	private String click_vote_type = "";						//click投票类型
	
	/**
	 * The length of each prefix marks where the coloured number starts in setProgressBarValue.
	 */
	private String good_str = "很好(";
	private String common_str = "中等(";
	private String bad_str = "差(";
	private String close_str =")";
	
	private int good_num = 0;
	private int common_num = 0;
	private int bad_num = 0;
	
	private Button btn_back = null;							//返回
	private TextView tv_content_title = null;				//标题
	private TextView tv_good_num = null;					//好数量
	private TextView tv_common_num = null;					//中数量
	private TextView tv_bad_num = null;						//差数量
	private ProgressBar pb_good = null;						//进度值
	private ProgressBar pb_common = null;					//进度值
	private ProgressBar pb_bad = null;						//进度值
	private Button btn_good_vote = null;					//投票
	private Button btn_common_vote = null;					//投票
	private Button btn_bad_vote = null;						//投票
	
	private User mUser = null;
	/**
	 * Set by the worker thread only when a vote answer's code is not 200, and read by the handler
	 * for ADD_VOTE_FAIL.
	 */
	private int code = 0;									//返回代码
	private int aid = 0;									//文章ID
	private String title = "";								//文章标题
	
	private ProgressBarDialog mBarDialog = null;
	private Context mContext = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vote);
		mUser = MainActivity.mUser;
		mContext = this;
		// Without the extra, aid is 0 and the request is made with that id.
		aid = getIntent().getIntExtra("aid", 0);
		title = getIntent().getStringExtra("title");
		
		initControls();
		
		getVote(aid);
	}



	private void initControls() {
		btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		tv_content_title = (TextView)findViewById(R.id.tv_content_title);
		tv_content_title.setText(title);
		tv_good_num = (TextView)findViewById(R.id.tv_good_num);
		tv_common_num = (TextView)findViewById(R.id.tv_common_num);
		tv_bad_num = (TextView)findViewById(R.id.tv_bad_num);
		pb_good = (ProgressBar)findViewById(R.id.pb_good);
		pb_common = (ProgressBar)findViewById(R.id.pb_common);
		pb_bad = (ProgressBar)findViewById(R.id.pb_bad);
		btn_good_vote = (Button)findViewById(R.id.btn_good_vote);
		btn_good_vote.setOnClickListener(this);
		btn_common_vote = (Button)findViewById(R.id.btn_common_vote);
		btn_common_vote.setOnClickListener(this);
		btn_bad_vote = (Button)findViewById(R.id.btn_bad_vote);
		btn_bad_vote.setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_good_vote:
			click_vote_type = VOTE_GOOD;
			getAddVote(aid, VOTE_GOOD);
			break;
		case R.id.btn_common_vote:
			click_vote_type = VOTE_COMMON;
			getAddVote(aid, VOTE_COMMON);
			break;
		case R.id.btn_bad_vote:
			click_vote_type = VOTE_BAD;
			getAddVote(aid, VOTE_BAD);
			break;
		}
	}
	
	/**
	 * 设置不同的text字体颜色
	 * @param _str		源串
	 * @param _color	字体颜色
	 * @param _start	起始位置
	 * @param _end		结束位置
	 * @return			SpannableStringBuilder对象
	 */
	private SpannableStringBuilder getSpannableStringBuilder(String _str, int _color, int _start, int _end) {

			SpannableStringBuilder style = new SpannableStringBuilder(_str);
			// 用颜色标记文本
			style.setSpan(new ForegroundColorSpan(_color), _start, _end,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

			return style;
	}
	
	private void setProgressBarValue(){
		// For good_num 12 the text is "很好(12)", and the span runs from 3 to 3+2 = 5, colouring
		// only "12" red.
		tv_good_num.setText(getSpannableStringBuilder(good_str+good_num+close_str, Color.RED, good_str.length(),good_str.length()+String.valueOf(good_num).length()));
		tv_common_num.setText(getSpannableStringBuilder(common_str+common_num+close_str, Color.RED, common_str.length(),common_str.length()+String.valueOf(common_num).length()));
		// The bad count is set as plain text, with no colour span.
		tv_bad_num.setText(bad_str+bad_num+close_str);
		// The bars take the raw counts as their progress values.
		pb_good.setProgress(good_num);
		pb_common.setProgress(common_num);
		pb_bad.setProgress(bad_num);
	}
	
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_VOTE_CUSS:
				setProgressBarValue();
				break;
			case GET_VOTE_FAIL:
				
				break;
			case ADD_VOTE_CUSS:
				// A type that matches none of the constants raises no count, but the views are
				// still redrawn and the success toast still shows.
				if(click_vote_type.trim().equals(VOTE_GOOD.trim())){
					good_num += 1;
				}else if (click_vote_type.trim().equals(VOTE_COMMON.trim())) {
					common_num += 1;
				}else if(click_vote_type.trim().equals(VOTE_BAD.trim())){
					bad_num += 1;
				}
				
				setProgressBarValue();
				Toast.makeText(mContext, "投票成功", Toast.LENGTH_SHORT).show();
				break;
			case ADD_VOTE_FAIL:
				// A code of 308 gets its own toast. code changes only on a non-200 answer, so the
				// missing-result and JSON-error paths see whatever value it held last, which is 0
				// at start.
				if(code == 308){
					Toast.makeText(mContext, "已投票", Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(mContext, "投票失败，请重新投票", Toast.LENGTH_SHORT).show();
				}
				break;
			case MSG_CONNECT_ERROR:
				Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			mBarDialog.cancel();
		};
	};
	
	/**
	 * 获取单个文章投票
	 * @param _aid	文章ID
	 */
	private void getVote(int _aid){
		mBarDialog = new ProgressBarDialog.Builder(mContext).create();
		mBarDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					HttpManager.getDataCenter().getVote(new IDataCenter.IDataCenterEvent() {

						public void onDataRequestSucc(String jsonStr) {
							try {
								JSONObject result = new JSONObject(jsonStr);
								if (result != null && result.has("result")) {
									
									if (result.getInt("code") == 200) {
										JSONObject json = result.optJSONObject("result");
										// The counts are written on the worker thread before the
										// message is sent, so the handler reads them only after
										// they are stored.
										good_num = json.optInt("good");
										common_num = json.optInt("ordinary");
										bad_num = json.optInt("no_good");
										mHandler.sendEmptyMessage(GET_VOTE_CUSS);
										
									} else {
										mHandler.sendEmptyMessage(GET_VOTE_FAIL);
									}
								} else {
									mHandler.sendEmptyMessage(GET_VOTE_FAIL);
								}
							} catch (JSONException e) {
								mHandler.sendEmptyMessage(GET_VOTE_FAIL);
							}
						}

						public void onDataRequestFail(int errorCode, String jsonStr) {
							mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
						}
					}, HttpManager.HttpMethod.POST, mUser.getAccess_token(), _aid);
				} catch (Exception e) {
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
				// The quit is requested before loop starts, so loop returns once the messages
				// already due are handled and the thread ends.
				Looper.myLooper().quitSafely();
				Looper.loop();
			};
		}.start();
	}
	
	/***
	 * 投票
	 * @param _aid	文章ID
	 * @param _type	投票类型
	 */
	private void getAddVote(int _aid,String _type){
		mBarDialog = new ProgressBarDialog.Builder(mContext).create();
		mBarDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					HttpManager.getDataCenter().getAddVote(new IDataCenter.IDataCenterEvent() {

						public void onDataRequestSucc(String jsonStr) {
							try {
								JSONObject result = new JSONObject(jsonStr);
								if (result != null && result.has("result")) {
									
									if (result.getInt("code") == 200) {
										mHandler.sendEmptyMessage(ADD_VOTE_CUSS);
									} else {
										// The failing code is stored before the message is sent,
										// so the handler sees it when it picks the toast.
										code = result.getInt("code");
										mHandler.sendEmptyMessage(ADD_VOTE_FAIL);
									}
								} else {
									mHandler.sendEmptyMessage(ADD_VOTE_FAIL);
								}
							} catch (JSONException e) {
								mHandler.sendEmptyMessage(ADD_VOTE_FAIL);
							}
						}

						public void onDataRequestFail(int errorCode, String jsonStr) {
							mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
						}
					}, HttpManager.HttpMethod.POST, mUser.getAccess_token(), _aid ,_type);
				} catch (Exception e) {
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			};
		}.start();
	}
	
}
