/*
 * Shows a user profile and, for the signed-in user, lets them edit it. onCreate reads the "uid"
 * extra and calls getUserData, which opens a progress dialog and starts the request on a new
 * thread. The data-center callbacks parse the JSON reply, fill mUser and post a message code to
 * mHandler, which updates the views and cancels the dialog. Saving sends the nickname and phone
 * fields, sex and mUser's bitmap through getUserEdit; only a reply with code 200 copies them into
 * mUser. The bitmap comes from a gallery pick in onActivityResult, scaled to 70 by 70, or from the
 * loaded avatar.
 */
package com.meldador.acticity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.meldador.R;
import com.meldador.datacenter.HttpManager;
import com.meldador.datacenter.IDataCenter;
import com.meldador.mode.User;
import com.meldador.tools.AsyncImageLoader;
import com.meldador.tools.ImageUtil;
import com.meldador.widget.progressbar_dialog.ProgressBarDialog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心
 */
public class PersonalCenterActivity extends Activity implements View.OnClickListener {

	/**
	 * Passed with the picker intent, but onActivityResult never checks the request code, so any OK
	 * result with data is treated as a picked image.
	 */
	private static final int REQUEST_CODE_GETIMAGE_BYSDCARD = 0;

	private static final int REQUEST_CODE_GETIMAGE_BYCAMERA = 1;

	/**
	 * Message codes that the callbacks send to mHandler; after handling any of them, mHandler
	 * cancels the progress dialog.
	 */
	private static final int USER_CUSS = 1;
	private static final int USER_FAIL = 2;
	private static final int USER_EDIT_CUSS = 3;
	private static final int USER_EDIT_FAIL = 4;
	private static final int MSG_CONNECT_ERROR = 5;
	private Button btn_back = null;
	// 头像
	private ImageView iv_more_pic = null;
	// 名字
	private TextView tv_more_name = null;
	// 昵称
	private EditText et_nick = null;
	// 性别
	private RadioGroup rg_sex  = null;
	private RadioButton rbtn_sex_m = null;
	private RadioButton rbtn_sex_w = null;
	// 联系方式
	private EditText et_phone = null;
	// 上传头像
	private Button btn_upload_avatar = null;
	// 保存
	private Button btn_more_save = null;

	private Context mContext = null;

	private User mUser = null;
	
	private ProgressBarDialog mBarDialog = null;
	
	/**
	 * The uid of the profile on show.
	 */
	private int uid = 0;
	
	/**
	 * 1 when the male button is checked, 0 otherwise; set by the radio listener and by loaded
	 * data.
	 */
	private int sex = 0;
	
	/**
	 * Captured on save click so that USER_EDIT_CUSS can copy the sent values into mUser once the
	 * server accepts them.
	 */
	private String nick = "";
	
	private String phone = "";
	
	private Bitmap photo = null;

	private String thisLarge = null;
	
	private String theSmall = null;

	private boolean isSave = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_center);
		mContext = this;
		// For one's own profile this is the same object MainActivity.mUser refers to, so a
		// successful save updates it there too.
		mUser = MainActivity.mUser;
		uid = getIntent().getIntExtra("uid", 0);
		initControls();
		// When viewing another user's profile, the fields are read-only and upload and save are
		// hidden, and it loads into its own record, asked for with the signed-in user's token. A
		// missing "uid" extra reads as 0.
		if(uid != mUser.getUid()){
			mUser = new User();
			mUser.setAccess_token(MainActivity.mUser.getAccess_token());
			et_nick.setEnabled(false);
			rbtn_sex_m.setEnabled(false);
			rbtn_sex_w.setEnabled(false);
			et_phone.setEnabled(false);
			btn_upload_avatar.setVisibility(View.GONE);
			btn_more_save.setVisibility(View.GONE);
		}
		getUserData(uid);
		
	}

	private void initControls() {
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		iv_more_pic = (ImageView) findViewById(R.id.iv_more_pic);
		tv_more_name = (TextView) findViewById(R.id.tv_more_name);
		et_nick = (EditText) findViewById(R.id.et_nick);
		rg_sex  = (RadioGroup) findViewById(R.id.rg_sex);
		rbtn_sex_m = (RadioButton) findViewById(R.id.rbtn_sex_m);
		rbtn_sex_w = (RadioButton) findViewById(R.id.rbtn_sex_w);
		
		rg_sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any other checked id, including the female button, gives 0.
				if(checkedId == R.id.rbtn_sex_m){
					sex = 1;
				}else{
					sex = 0;
				}
			}
		});
		
		et_phone = (EditText) findViewById(R.id.et_phone);
		btn_upload_avatar = (Button) findViewById(R.id.btn_upload_avatar);
		btn_upload_avatar.setOnClickListener(this);
		btn_more_save = (Button) findViewById(R.id.btn_more_save);
		btn_more_save.setOnClickListener(this);

	}

	/**
	 * Created without a Looper argument, so it binds to the thread that builds the activity, and
	 * view updates run there rather than on the request threads.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case USER_CUSS:
				String u_img = mUser.getuImgUrl();
				// An empty or blank URL skips loading and leaves the current picture.
				if(u_img.trim().length() != 0){
					AsyncImageLoader.getImageLoader().loadPortrait(mContext, iv_more_pic, u_img);
					Drawable background = iv_more_pic.getBackground();
					// When the view has a background, its bitmap becomes mUser's bitmap, so a
					// later save resends the current avatar.
					if(background != null){
						mUser.setmBitmap(((BitmapDrawable)background).getBitmap());
					}
				}
				tv_more_name.setText(mUser.getNikeName());
				et_nick.setText(mUser.getNikeName());
				sex = mUser.getSex();
				// Any value other than 1 checks the female button.
				if(sex == 1){
					rbtn_sex_m.setSelected(true);
					rbtn_sex_m.setChecked(true);
				}else{
					rbtn_sex_w.setSelected(true);
					rbtn_sex_w.setChecked(true);
				}
				et_phone.setText(mUser.getPhone());
				break;
			// Only the dialog is dismissed; the fields stay as they were.
			case USER_FAIL:
				
				break;
			case USER_EDIT_CUSS:
				mUser.setNikeName(nick);
				mUser.setPhone(phone);
				mUser.setSex(sex);
				Toast.makeText(mContext, "保存成功", Toast.LENGTH_SHORT).show();
				break;
			case USER_EDIT_FAIL:
				Toast.makeText(mContext, "保存失败，检查网络", Toast.LENGTH_SHORT).show();
				break;
			case MSG_CONNECT_ERROR:
            	Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
            	break;
			}
			// mBarDialog holds the dialog from the most recent request, so this closes the one
			// opened by getUserData or getUserEdit.
			mBarDialog.cancel();
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_upload_avatar:
			startActivityForResult(getPhotoPickIntent(), REQUEST_CODE_GETIMAGE_BYSDCARD);
			break;
		case R.id.btn_more_save:
			nick = et_nick.getText().toString().trim();
			phone = et_phone.getText().toString().trim();
			System.out.println("sex = " + sex);
			// The bitmap sent is the picked photo, the loaded avatar, or null if neither was set.
			getUserEdit(phone, nick, sex, mUser.getmBitmap());
			break;
			
		default:
			break;
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a result without data leaves the avatar unchanged.
		if (resultCode == RESULT_OK && data != null) {
			try {
				ContentResolver resolver = getContentResolver();
				Uri originalUri = data.getData(); // 获得图片的uri

				Bitmap bm = MediaStore.Images.Media.getBitmap(resolver, originalUri); // 先得到bitmap图片

				// If decoding throws, photo keeps its earlier value (null on the first pick), and
				// that value is still shown and stored below.
				photo = ImageUtil.scaleImage(bm, 70, 70);

			} catch (FileNotFoundException e) {

				e.printStackTrace();
			} catch (IOException e) {
				
				e.printStackTrace();
			}
			System.out.println("个人中心=" + photo);
			iv_more_pic.setImageBitmap(photo);
			mUser.setmBitmap(photo);
		}
	}
	
	/**
	 * 
	 * 从SD卡获取图片
	 * 
	 * @return Intent
	 */

	private Intent getPhotoPickIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		intent.putExtra("return-data", true);
		return intent;
	}
	
	
	/**
	 * 用户数据
	 */
		private void getUserData(final int _uid) {
			// A new dialog each call; the field then points at it for mHandler to cancel.
			mBarDialog = new ProgressBarDialog.Builder(mContext).create();
			mBarDialog.show();
			new Thread() {
				@Override
				public void run() {
					// Gives the thread a Looper for the request code. quitSafely then loop makes
					// loop deliver messages already due and then return, so the thread ends.
					Looper.prepare();
					try {
						HttpManager.getDataCenter().getUserData(iUserDataEvent,
								HttpManager.HttpMethod.POST, 
								mUser.getAccess_token(), _uid);
					} catch (Exception e) {
						// Any exception thrown while the request is made, not a failure reported
						// through the callback, becomes the connection-error toast.
						mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
					}
					Looper.myLooper().quitSafely();
					Looper.loop();
				}
			}.start();

		}
		
		private IDataCenter.IDataCenterEvent iUserDataEvent = new IDataCenter.IDataCenterEvent() {

			@Override
			public void onDataRequestSucc(String jsonStr) {
				System.out.println();
			try {
				JSONObject result = new JSONObject(jsonStr);
				// Requires a "result" key and code 200; a missing "code" makes getInt throw, which
				// also ends in USER_FAIL.
				if (result.has("result") && result.getInt("code") == 200) {
					JSONObject json = result.optJSONObject("result");
					// Missing keys yield "" from optString and 0 from optInt, so a reply without
					// "sex" shows female.
					mUser.setNikeName(json.optString("uname"));
					mUser.setPhone(json.optString("phone"));
					mUser.setSex(json.optInt("sex"));
					mUser.setuImgUrl(json.optString("u_img"));
					mHandler.sendEmptyMessage(USER_CUSS);
				} else {
					mHandler.sendEmptyMessage(USER_FAIL);
				}
			} catch (JSONException e) {
				mHandler.sendEmptyMessage(USER_FAIL);
			}
		}
		@Override
			public void onDataRequestFail(int errorCode, String jsonStr) {
				// Error code and body are ignored; every failure shows the same toast.
				mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
			}
		};	
		
		/**
		 * 用户编辑
		 */
			private void getUserEdit(final String _phone, final String _uname, final int _sex, final Bitmap u_img) {
				mBarDialog = new ProgressBarDialog.Builder(mContext).create();
				mBarDialog.show();
				new Thread() {
					@Override
					public void run() {
						Looper.prepare();
						try {
							// Only the nickname is URL-encoded as UTF-8; the phone is passed as
							// typed. The uid is mUser's, that is, the signed-in user's.
							HttpManager.getDataCenter().getUserEdit(iUserEditEvent,
									HttpManager.HttpMethod.PICPOST, 
									mUser.getAccess_token(), _phone,
									URLEncoder.encode(_uname, "UTF-8"), _sex, mUser.getUid(), u_img);
						} catch (Exception e) {
							mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
						}
						Looper.myLooper().quitSafely();
						Looper.loop();
					}
				}.start();

			}
			
			private IDataCenter.IDataCenterEvent iUserEditEvent = new IDataCenter.IDataCenterEvent() {

				@Override
				public void onDataRequestSucc(String jsonStr) {
					System.out.println("getUserEdit——onDataRequestSucc" + jsonStr);
					JSONObject result;
					try {
						result = new JSONObject(jsonStr);
						// Only code 200 counts as saved; a missing code throws and is reported as
						// a failure.
						if (result.getInt("code") == 200) {
							mHandler.sendEmptyMessage(USER_EDIT_CUSS);
						} else {
							mHandler.sendEmptyMessage(USER_EDIT_FAIL);
						}
					} catch (JSONException e) {
						mHandler.sendEmptyMessage(USER_EDIT_FAIL);
					}

				}

				@Override
				public void onDataRequestFail(int errorCode, String jsonStr) {
					// Logs the code and body; the user sees only the connection-error toast.
					System.out.println("getUserEdit——onDataRequestFail" + errorCode);
					System.out.println("getUserEdit——onDataRequestFail" + jsonStr);
					mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				}
			};		
	}
