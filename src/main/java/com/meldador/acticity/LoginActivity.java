/*
 * Shows a sign-in form, prefilled from shared preferences, and checks the entered name and
 * password with the server on a worker thread. A tap on the login button rejects blank fields;
 * otherwise login opens a progress dialog and starts the request. The callback fills the User
 * taken from MainActivity and posts a result code to mHandler. mHandler runs on the main thread:
 * on success it saves the name and the logged-in flag and closes the screen, otherwise it shows a
 * toast, and in every case it cancels the dialog. The register button opens RegisterActivity
 * instead.
 */
package com.meldador.acticity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.meldador.R;
import com.meldador.datacenter.HttpManager;
import com.meldador.datacenter.IDataCenter;
import com.meldador.mode.User;
import com.meldador.tools.MD5Generator;
import com.meldador.weibo.SharedPreferencesManage;
import com.meldador.widget.progressbar_dialog.ProgressBarDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:登录界面
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	/** 用户登录成功 */
	private static final int MSG_LOGIN_SUCCESS = 1;

	/** 用户登录失败 */
	private static final int MSG_LOGIN_FAIL = 0;

	/** 连接错误 */
	private static final int MSG_CONNECT_ERROR = 2;

	/** 密码或用户名有问题 */
	private static final int MSG_LOGIN_PARAM_ERROR = 3;

	/**
	 * Set in onCreate and used by mHandler for toasts and preference writes; being static, it
	 * refers to the most recently created login screen.
	 */
	public static Context mContext = null;

	/** 登录界面用户名编辑控件 */
	private EditText et_account = null;

	/** 登录界面密码编辑控件 */
	private EditText et_password = null;

	/** 登录界面登录button */
	private Button btn_login;

	/** 登录界面注册button */
	private Button btn_register;

	private Intent mIntent = null;

	/**
	 * The same User object MainActivity holds, so the token, nickname, uid and image URL written
	 * on success are what other screens read through MainActivity.mUser.
	 */
	private User mUser = null;

	/** 中间变量存储用户名 */
	private String name = "";

	/** 中间变量存储密码 */
	private String password = "";

	/** 自定义的进度条dialog */
	private ProgressBarDialog mBarDialog = null;
	/**
	 * Created on the main thread, so messages posted from the request thread are handled there;
	 * the dialog is cancelled after the switch for every message, even an unrecognised code.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOGIN_SUCCESS:

				// 保存用户信息给首选项; the password is not kept, and one kept earlier is cleared
				SharedPreferencesManage.setData(mContext, "name", name);
				SharedPreferencesManage.setData(mContext, "password", "");
				// LongShortReasonActivity reads this same key, spelled exactly so, to choose
				// between the personal centre and this screen.
				SharedPreferencesManage.setData(mContext, "is_loGIN", true);
				LoginActivity.this.finish();
				break;
			case MSG_LOGIN_FAIL:
				Toast.makeText(mContext, "密码或用户名输入有误", Toast.LENGTH_SHORT).show();
				break;
			case MSG_CONNECT_ERROR:

				Toast.makeText(mContext, R.string.connect_error,
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_LOGIN_PARAM_ERROR:
				Toast.makeText(mContext, "密码或用户名输入有误", Toast.LENGTH_SHORT).show();
				break;
			}
			mBarDialog.cancel();
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		mContext = this;
		mUser = MainActivity.mUser;

		/** 初始化界面控件 */
		initControls();

	}

	private void initControls() {

		// A stored name or password prefills its field; blank or whitespace-only values leave the
		// field empty.
		name = SharedPreferencesManage.getDataString(mContext, "name");
		password = SharedPreferencesManage.getDataString(mContext, "password");

		et_account = (EditText) findViewById(R.id.et_account);
		et_password = (EditText) findViewById(R.id.et_password);

		if (name.trim().length() != 0) {
			et_account.setText(name);
		}

		if (password.trim().length() != 0) {
			et_password.setText(password);
		}

		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);

		btn_register = (Button) findViewById(R.id.btn_register);
		btn_register.setOnClickListener(this);
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_register:
			mIntent = new Intent(LoginActivity.this, RegisterActivity.class);
			this.startActivity(mIntent);
			break;
		case R.id.btn_login:
			name = et_account.getText().toString();
			password = et_password.getText().toString();
			// Whitespace-only input counts as empty, but non-blank input is sent exactly as typed,
			// surrounding spaces included.
			if (name.trim().length() == 0 || password.trim().length() == 0) {
				Toast.makeText(mContext, "用户名或密码不能为空", Toast.LENGTH_SHORT).show();
			} else {
				login(name, password);
			}
			break;
		}
	}

	/**
	 * The network call runs on a new thread so the main thread stays free; the dialog opened here
	 * stays up until mHandler gets a result code.
	 */
	private void login(final String _name, final String _password) {

		mBarDialog = new ProgressBarDialog.Builder(mContext).create();
		mBarDialog.show();
		new Thread() {
			public void run() {

				Looper.prepare();
				try {
					// The password goes to the server through MD5Generator.getMD5 rather than as
					// typed.
					HttpManager.getDataCenter().getLogin(
							new IDataCenter.IDataCenterEvent() {

								@Override
								public void onDataRequestSucc(String jsonStr) {
									try {
										JSONObject result = new JSONObject(
												jsonStr);
										// getInt throws when code is missing, which lands in the
										// JSONException branch and is shown as a connection error
										// rather than a wrong login.
										int code = result.getInt("code");
										// Both conditions must hold; a 200 without a result
										// object, or any other code, is treated as wrong
										// credentials.
										if (result.has("result")
												&& code == 200) {

											JSONObject jsonObject = result
													.optJSONObject("result");
											mUser.setAccess_token(jsonObject
													.optString("access_token"));
											mUser.setNikeName(jsonObject
													.optString("name"));
											mUser.setUid(jsonObject
													.optInt("uid"));
											mUser.setuImgUrl(jsonObject
													.optString("U_img"));

											mHandler.sendEmptyMessage(MSG_LOGIN_SUCCESS);

										} else {

											mHandler.sendEmptyMessage(MSG_LOGIN_FAIL);
										}
									} catch (JSONException e) {

										mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);

									}

								}

								@Override
								public void onDataRequestFail(int errorCode,
										String jsonStr) {
									System.out
											.println("onDataRequestFail——errorCode ="
													+ errorCode);
									mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);

								}
							}, HttpManager.HttpMethod.POST,
							"YOUR_APP_KEY", _name,
							MD5Generator.getMD5(_password));
				} catch (Exception e) {
					// An exception thrown while issuing the request, not only a failure reported
					// through the callback, is shown as a connection error.
					System.out.println("loginActivity+=====Exception");
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			};
		}.start();

	}

}
