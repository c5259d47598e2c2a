/*
 * Runs a registration screen that checks the form on the device, then chains three background HTTP
 * requests: email check, username check, then registration. Each worker thread reports back only
 * by sending a message code to mHandler on the main thread. That handler either starts the next
 * request or dismisses the progress dialog and shows a toast. A successful registration writes the
 * returned token and uid into the User object shared with MainActivity, then closes the screen.
 * The agreement link opens AgreementActivity, and its result sets or clears the agreement
 * checkbox.
 */
package com.meldador.acticity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.meldador.R;
import com.meldador.datacenter.HttpManager;
import com.meldador.datacenter.IDataCenter;
import com.meldador.mode.User;
import com.meldador.tools.MD5Generator;
import com.meldador.widget.progressbar_dialog.ProgressBarDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener {

	/**
	 * Request code used when starting AgreementActivity; onActivityResult matches on it to update
	 * the checkbox.
	 */
	private static final int RESULT_TERMS = 1;

	private Button btn_back = null;
	private EditText et_mail = null;
	private EditText et_user = null;
	private RadioGroup rg_sex = null;
	private RadioButton rbtn_sex_m = null;
	private RadioButton rbtn_sex_w = null;
	/**
	 * Starts at 1, the value the male button sets; it changes only when the radio group's checked
	 * button changes, and getRegister sends it with the request.
	 */
	private int sex = 1;
	private EditText et_phone = null;
	private EditText et_login_password = null;
	private EditText et_ok_password = null;
	private CheckBox cb_agreement = null;
	private Button btn_complete = null;
	private TextView tv_checkbox_text = null;
	private ProgressBarDialog mBarDialog = null;

	/**
	 * Holds the reference taken from MainActivity.mUser, so setting the token and uid in
	 * getRegister changes that shared object.
	 */
	private User mUser = null;

	private Context mContext = null;
	private Intent mIntent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		mUser = MainActivity.mUser;
		mContext = this;
		initControls();
	}

	private void initControls() {
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		et_mail = (EditText) findViewById(R.id.et_mail);
		et_user = (EditText) findViewById(R.id.et_user);
		rg_sex = (RadioGroup) findViewById(R.id.rg_sex);
		rbtn_sex_m = (RadioButton) findViewById(R.id.rbtn_sex_m);
		rbtn_sex_w = (RadioButton) findViewById(R.id.rbtn_sex_w);
		rg_sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Any other id, including -1 when the group is cleared, gives 0.
				if (checkedId == R.id.rbtn_sex_m) {
					sex = 1;
				} else {
					sex = 0;
				}
				System.out.println("sex:" + sex);
			}
		});
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_login_password = (EditText) findViewById(R.id.et_login_password);
		et_ok_password = (EditText) findViewById(R.id.et_ok_password);
		cb_agreement = (CheckBox) findViewById(R.id.cb_agreement);
		btn_complete = (Button) findViewById(R.id.btn_complete);
		btn_complete.setOnClickListener(this);
		tv_checkbox_text = (TextView) findViewById(R.id.tv_checkbox_text);
		tv_checkbox_text.setText(getSpannableStringBuilder(getResources()
				.getString(R.string.reg_agreement)));
		// Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan, so the
		// link would do nothing.
		tv_checkbox_text.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private SpannableStringBuilder getSpannableStringBuilder(String text) {
		SpannableStringBuilder mSpannableStringBuilder = new SpannableStringBuilder(
				text);
		// The span covers characters 5 to 14 of the text, since the end index 15 is exclusive; if
		// reg_agreement is shorter than 15 characters, setSpan throws IndexOutOfBoundsException.
		mSpannableStringBuilder.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				mIntent = new Intent(mContext, AgreementActivity.class);
				startActivityForResult(mIntent, RESULT_TERMS);
			}
		}, 5, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return mSpannableStringBuilder;
	}

	/**
	 * Message codes handled by mHandler: MSG_HTTP_CHECK_NAME and MSG_REGISTER start the next
	 * request, and every other code ends the chain.
	 */
	private final static int MSG_REG_SUCCESS = 0;
	private final static int MSG_REG_FAIL = 1;
	private final static int MSG_CONNECT_ERROR = 2;
	private final static int MSG_INVALID_EMAIL = 3;
	private final static int MSG_INVALID_NAME = 4;
	private final static int MSG_REGISTER = 5;
	private final static int MSG_HTTP_CHECK_NAME = 6;
	/**
	 * These hex values are 11 and 12, so they do not clash with codes 0 to 6.
	 */
	private final static int MSG_REG_FAIL_EMAIL = 0x000b;
	private final static int MSG_REG_FAIL_USERNAME = 0x000c;

	/**
	 * The Handler is built while the activity is constructed on the main thread, so handleMessage
	 * runs there; this is how worker threads safely reach views and toasts.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REG_SUCCESS:
				// mBarDialog is created in getIsEmail, the only entry to the chain, so it exists
				// before any of these ending messages arrive.
				mBarDialog.dismiss();
				showToast("注册成功");
				finish();
				break;
			case MSG_REG_FAIL:
				mBarDialog.dismiss();
				showToast(R.string.reg_fail);
				break;
			case MSG_CONNECT_ERROR:
				mBarDialog.dismiss();
				showToast(R.string.connect_error);
				break;
			case MSG_INVALID_EMAIL:
				mBarDialog.dismiss();
				showToast(R.string.reg_errortips_invalid_email);
				break;
			case MSG_INVALID_NAME:
				mBarDialog.dismiss();
				showToast(R.string.reg_errortips_invalid_name);
				break;
			// Field values are read when this message is handled, not when the button was clicked,
			// so edits made during the checks are what gets sent.
			case MSG_REGISTER:
				try {
					getRegister(et_mail.getText().toString().trim(), et_user
							.getText().toString().trim(), et_login_password
							.getText().toString().trim(), sex, et_phone
							.getText().toString().trim());
				} catch (Exception e) {
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
					e.printStackTrace();
				}
				break;
			case MSG_HTTP_CHECK_NAME:
				try {
					// Unlike the register step, the username is sent here without trim.
					getIsUserName(et_user.getText().toString());
				} catch (Exception e) {
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
					e.printStackTrace();
				}
				break;
			case MSG_REG_FAIL_EMAIL:
				mBarDialog.dismiss();
				showToast(R.string.reg_errortips_invalid_email);
				et_mail.requestFocus();
				et_mail.selectAll();
				break;
			case MSG_REG_FAIL_USERNAME:
				mBarDialog.dismiss();
				showToast(R.string.reg_errortips_invalid_name);
				et_user.requestFocus();
				et_user.selectAll();
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_complete:
			System.out.println("et_mail.getText().toString() = "
					+ et_mail.getText().toString());
			// Only when every local check passes does the network chain start, with the email
			// check.
			if (isRegisterCheckable(et_mail.getText().toString(), et_user
					.getText().toString(), et_login_password.getText()
					.toString(), et_ok_password.getText().toString(),
					cb_agreement.isChecked())) {
				getIsEmail(et_mail.getText().toString());
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RESULT_TERMS:
			// RESULT_OK checks the box; any other result, such as leaving with back, unchecks it.
			if (resultCode == RESULT_OK) {
				cb_agreement.setChecked(true);
			} else {
				cb_agreement.setChecked(false);
			}
			break;
		}
	}

	/**
	 * 检查注册信息的合法性
	 */
	private boolean isRegisterCheckable(String mail, String userName,
			String password, String ok_password, boolean isAgreeAgreement) {
		boolean result = false;
		String regEmail = "^([a-z0-9A-Z])+([-|\\.]+[a-z0-9A-Z])?"
				+ "+[a-z0-9A-Z]*@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
		Pattern pat = Pattern.compile(regEmail);
		Matcher mat = pat.matcher(mail);
		// Because the pattern is anchored with ^ and $, find() succeeds only when the whole string
		// matches.
		if (!mat.find()) {
			showToast("您输入的邮箱格式不正确，请重新输入您的账户邮箱！");
			// Every failure except the missing agreement clears both password fields, so the user
			// must type them again.
			et_login_password.setText(null);
			et_ok_password.setText(null);
		} else if (userName.length() == 0) {
			showToast("用户名不能为空，请重新输入！");
			et_login_password.setText(null);
			et_ok_password.setText(null);
		} else if (password.length() < 6 || password.length() > 16) {
			showToast("您输入的密码不能少于6位或者大于16位，请重新输入！");
			et_login_password.setText(null);
			et_ok_password.setText(null);
		} else if (!password.trim().equals(ok_password.trim())) {
			showToast("两次输入的密码不一致，请重新输入！");
			et_login_password.setText(null);
			et_ok_password.setText(null);
		} else if (!isAgreeAgreement) {
			showToast("是否接受服务协议！");
		} else {
			result = true;
		}
		return result;
	}

	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 邮箱验证
	 */
	private void getIsEmail(final String _email) {
		// A new dialog is built on each click that passes validation; mHandler dismisses it when
		// the chain ends.
		mBarDialog = new ProgressBarDialog.Builder(mContext).create();
		mBarDialog.show();
		new Thread() {
			@Override
			public void run() {
				// prepare gives this worker thread its own Looper. quitSafely is called before
				// loop, so loop only handles messages already queued at that point and then
				// returns, letting the thread end.
				Looper.prepare();
				try {
					HttpManager.getDataCenter().getEmail(
							new IDataCenter.IDataCenterEvent() {

								@Override
								public void onDataRequestSucc(String jsonStr) {
									try {
										JSONObject result = new JSONObject(
												jsonStr);
										if (result.has("result")) {
											// The next step runs only when code is 200 and
											// result.check is "ok" after trimming. A missing
											// "result", another code, another check value, or a
											// JSON parse error all send MSG_REG_FAIL_EMAIL.
											if (result.getInt("code") == 200) {
												final String check = result
														.optJSONObject("result")
														.optString("check");
												if (check.trim().equals("ok")) {
													mHandler.sendEmptyMessage(
															MSG_HTTP_CHECK_NAME);
												} else {
													mHandler.sendEmptyMessage(
															MSG_REG_FAIL_EMAIL);
												}
											} else {
												mHandler.sendEmptyMessage(MSG_REG_FAIL_EMAIL);
											}
										} else {
											mHandler.sendEmptyMessage(MSG_REG_FAIL_EMAIL);
										}

									} catch (JSONException e) {
										e.printStackTrace();
										mHandler.sendEmptyMessage(MSG_REG_FAIL_EMAIL);
									}

								}

								@Override
								public void onDataRequestFail(int errorCode,
										String jsonStr) {
									// A failed request is shown as a connection error, not as an
									// invalid email.
									mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
								}
							}, HttpManager.HttpMethod.POST, "YOUR_API_KEY", _email);
				} catch (Exception e) {
					e.printStackTrace();

				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * 验证用户名是否被使用
	 */
	private void getIsUserName(final String _uName) {

		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					HttpManager.getDataCenter().getUserName(
							new IDataCenter.IDataCenterEvent() {

								@Override
								public void onDataRequestSucc(String jsonStr) {
									try {
										JSONObject result = new JSONObject(
												jsonStr);
										if (result.has("result")) {
											if (result.getInt("code") == 200) {
												final String check = result
														.optJSONObject("result")
														.optString("check");
												// A username reported as "ok" moves on to
												// registration; every other outcome marks the
												// username as invalid.
												if (check.trim().equals("ok")) {
													mHandler.sendEmptyMessage(
															MSG_REGISTER);
												} else {
													mHandler.sendEmptyMessage(
															MSG_REG_FAIL_USERNAME);
												}
											} else {
												mHandler.sendEmptyMessage(MSG_REG_FAIL_USERNAME);
											}
										} else {
											mHandler.sendEmptyMessage(MSG_REG_FAIL_USERNAME);
										}
									} catch (JSONException e) {
										mHandler.sendEmptyMessage(MSG_REG_FAIL_USERNAME);
									}
								}

								@Override
								public void onDataRequestFail(int errorCode,
										String jsonStr) {
									mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
								}
							}, HttpManager.HttpMethod.POST, "YOUR_API_KEY", _uName);
				} catch (Exception e) {
					// Unlike getIsEmail, an exception while starting the request here is reported,
					// so the dialog is dismissed.
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	private void getRegister(final String _email, final String _uName,
			final String _pw, final int _sex, final String _phone) {
		System.out.println("性别 sex =" + sex);
		new Thread() {
			@Override
			public void run() {
				// This thread calls no Looper.prepare, unlike the two check requests.
				try {
					// The password is sent as its MD5 hash, computed from the trimmed text passed
					// in by the MSG_REGISTER handler.
					HttpManager.getDataCenter().getRegister(
							new IDataCenter.IDataCenterEvent() {

								@Override
								public void onDataRequestSucc(String jsonStr) {
									try {
										JSONObject result = new JSONObject(
												jsonStr);
										if (result.has("result")) {
											if (result.getInt("code") == 200) {
												// optString and optInt give "" and 0 when
												// access_token or uid is missing, and those values
												// are still stored.
												JSONObject jsonObject = result
														.optJSONObject("result");

												// 注册成功后，保存access token
												String token = jsonObject
														.optString("access_token");
												mUser.setAccess_token(token);
												int uid = jsonObject
														.optInt("uid");
												mUser.setUid(uid);
											} else {
												// return skips MSG_REG_SUCCESS below, so success is
												// sent only after the token and uid are stored from
												// a code 200 response.
												mHandler.sendEmptyMessage(MSG_REG_FAIL);
												return;
											}
											mHandler.sendEmptyMessage(MSG_REG_SUCCESS);
										} else {
											mHandler.sendEmptyMessage(MSG_REG_FAIL);
										}
									} catch (JSONException e) {
										mHandler.sendEmptyMessage(MSG_REG_FAIL);
									}
								}

								@Override
								public void onDataRequestFail(int errorCode,
										String jsonStr) {
									mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
								}
							}, HttpManager.HttpMethod.POST, "YOUR_API_KEY", _email,
							_uName, MD5Generator.getMD5(_pw), _sex, _phone);
				} catch (Exception e) {
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
			}
		}.start();
	}
}
