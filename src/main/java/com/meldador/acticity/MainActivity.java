/*
 * Runs the home screen: the main layout in front, a sliding menu filled by MenuFragment behind it,
 * an ad banner and two footer buttons. getAdv does the blocking request on a worker thread, and
 * its callbacks only post messages to mHandler, which changes views on the UI thread. The static
 * mUser supplies the uid and access token read here.
 */
package com.meldador.acticity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.meldador.R;
import com.meldador.adaper.ImageAdapter;
import com.meldador.datacenter.HttpManager;
import com.meldador.datacenter.IDataCenter;
import com.meldador.mode.Adv;
import com.meldador.mode.User;
import com.meldador.slidingmenu.lib.app.SlidingFragmentActivity;
import com.meldador.weibo.SharedPreferencesManage;
import com.meldador.widget.ad.ViewFlow;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页：侧边菜单（MenuFragment）列出各栏目，广告栏显示 getAdv 的广告，脚部是个人中心和更多。
 * mUser 是全应用共用的当前用户，登录时填写。
 */
public class MainActivity extends SlidingFragmentActivity implements View.OnClickListener {
	/**
	 * Message codes the worker thread sends to mHandler; ADV_FAIL covers a reply that parsed badly
	 * or lacked code 200, MSG_CONNECT_ERROR a failed request.
	 */
	private static final int ADV_SUCC = 1;
	private static final int ADV_FAIL = 2;
	private static final int MSG_CONNECT_ERROR = 3;

	public static User mUser = new User();

	private Context mContext = null;
	private Intent mIntent = null;
	private Button btn_classify = null;
	private Button btn_foot_personal = null;
	private Button btn_foot_more = null;
	private ViewFlow viewflow = null;
	private ArrayList<Adv> mAdvList = new ArrayList<Adv>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		setBehindContentView(R.layout.menu_frame);
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new MenuFragment()).commit();
		mContext = this;
		initControls();
		// Comes after initControls so viewflow is set before any ad result can reach mHandler.
		getAdv();
	}

	private void initControls() {
		btn_classify = (Button) findViewById(R.id.btn_classify);
		btn_classify.setOnClickListener(this);
		btn_foot_personal = (Button) findViewById(R.id.btn_foot_personal);
		btn_foot_personal.setOnClickListener(this);
		btn_foot_more = (Button) findViewById(R.id.btn_foot_more);
		btn_foot_more.setOnClickListener(this);
		viewflow = (ViewFlow) findViewById(R.id.viewflow);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_classify:
			toggle();
			break;
		case R.id.btn_foot_personal:
			// The login state is read from the saved flag on every tap rather than from mUser; the
			// key must match the one used when the flag is saved.
			if (SharedPreferencesManage.getDataBoolean(mContext, "is_loGIN")) {
				mIntent = new Intent(mContext, PersonalCenterActivity.class);
				mIntent.putExtra("uid", mUser.getUid());
			} else {
				mIntent = new Intent(mContext, LoginActivity.class);
			}
			startActivity(mIntent);
			break;
		case R.id.btn_foot_more:
			mIntent = new Intent(mContext, MoreActivity.class);
			startActivity(mIntent);
			break;
		}
	}

	/** 取广告 */
	private void getAdv() {
		// The data center sends on the calling thread and blocks until the reply, so the request
		// runs here to keep the UI thread free.
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					// Both callbacks run synchronously on this worker thread inside this call, so
					// they only hand results to mHandler and never touch views.
					HttpManager.getDataCenter().getAdv(new IDataCenter.IDataCenterEvent() {
						@Override
						public void onDataRequestSucc(String jsonStr) {
							try {
								JSONObject result = new JSONObject(jsonStr);
								// Needs a "result" key and a "code" of 200 in the JSON itself,
								// apart from the HTTP status; a missing "code" throws and ends as
								// ADV_FAIL.
								if (result.has("result") && result.getInt("code") == 200) {
									JSONArray jsonArray = result.optJSONArray("result");
									ArrayList<Adv> advList = new ArrayList<Adv>();
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject json = jsonArray.optJSONObject(i);
										Adv adv = new Adv();
										adv.setPic_name(json.optString("pic_name"));
										adv.setAdv_link(json.optString("adv_link"));
										advList.add(adv);
									}
									mHandler.obtainMessage(ADV_SUCC, advList).sendToTarget();
								} else {
									mHandler.sendEmptyMessage(ADV_FAIL);
								}
							} catch (JSONException e) {
								mHandler.sendEmptyMessage(ADV_FAIL);
							}
						}

						@Override
						public void onDataRequestFail(int errorCode, String jsonStr) {
							mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
						}
					}, HttpManager.HttpMethod.POST, mUser.getAccess_token());
				} catch (Exception e) {
					// Exceptions thrown inside either callback also land here, since the callbacks
					// run within getAdv, and show the connection-error toast.
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			};
		}.start();
	}

	/**
	 * Built without a looper argument while the activity is constructed, so it binds to the UI
	 * thread and handleMessage may update views.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ADV_SUCC:
				// The unchecked cast holds because ADV_SUCC is only sent with an ArrayList<Adv> as
				// its object.
				mAdvList = (ArrayList<Adv>) msg.obj;
				// 没有广告时不设适配器，ImageAdapter 对空列表取模会出错
				if (mAdvList.size() != 0) {
					viewflow.setAdapter(new ImageAdapter(mContext, mAdvList, new ImageAdapter.IOnClickView() {
						@Override
						public void setOnClickView(int i) {
							mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mAdvList.get(i).getAdv_link()));
							startActivity(mIntent);
						}
					}));
				}
				break;
			case ADV_FAIL:
				break;
			case MSG_CONNECT_ERROR:
				Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};
}
