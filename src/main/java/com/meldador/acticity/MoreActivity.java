/*
 * Shows a menu screen whose rows each open another screen when tapped, with a back button that
 * closes it. onCreate inflates the layout, takes the user from MainActivity.mUser and registers
 * this activity as the click listener for every row, so onClick dispatches on the view id. The
 * personal center and favorites rows first read the stored "is_loGIN" flag and open the login
 * screen instead when it is false. The account row clears that flag through a dialog.
 */
package com.meldador.acticity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.meldador.R;
import com.meldador.mode.User;
import com.meldador.tools.DialogTemplate;
import com.meldador.weibo.SharedPreferencesManage;

public class MoreActivity extends Activity implements View.OnClickListener {
	private Button btn_back = null;
	private RelativeLayout rl_more_center = null;
	private RelativeLayout rl_more_favorite = null;
	private RelativeLayout rl_more_tire = null;
	private RelativeLayout rl_more_about_us = null;
	private RelativeLayout rl_more_disclaimer_note = null;
	private RelativeLayout rl_more_with_agreement = null;
	private RelativeLayout rl_more_contect_us = null;
	private RelativeLayout rl_more_back_account = null;
	/**
	 * Rebuilt on each navigating click; no intent is kept past the click that builds it.
	 */
	private Intent mIntent = null;
	private Context mContext = null;
	private User mUser = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		mContext = this;
		// Shared static user whose uid is put into the personal center intent, so it must be set
		// before that row is tapped while logged in.
		mUser = MainActivity.mUser;
		initControls();
	}
	
	
	
	 /* 初始化ui控件 */
	private void initControls(){
		// Every id looked up here must exist in R.layout.more, or findViewById returns null and
		// the following setOnClickListener call throws.
		btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		
		rl_more_center = (RelativeLayout)findViewById(R.id.rl_more_center);
		rl_more_center.setOnClickListener(this);		
		
		rl_more_favorite = (RelativeLayout)findViewById(R.id.rl_more_favorite);
		rl_more_favorite.setOnClickListener(this);
		
		rl_more_tire = (RelativeLayout)findViewById(R.id.rl_more_tire);
		rl_more_tire.setOnClickListener(this);
		
		rl_more_about_us = (RelativeLayout)findViewById(R.id.rl_more_about_us);
		rl_more_about_us.setOnClickListener(this);
		
		rl_more_disclaimer_note = (RelativeLayout)findViewById(R.id.rl_more_disclaimer_note);
		rl_more_disclaimer_note.setOnClickListener(this);
		
		rl_more_with_agreement = (RelativeLayout)findViewById(R.id.rl_more_with_agreement);
		rl_more_with_agreement.setOnClickListener(this);
		
		rl_more_contect_us = (RelativeLayout)findViewById(R.id.rl_more_contect_us);
		rl_more_contect_us.setOnClickListener(this);
		
		
		rl_more_back_account = (RelativeLayout)findViewById(R.id.rl_more_back_account);
		rl_more_back_account.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		// Ids not listed match no case and the click does nothing.
		switch(v.getId()){
		case R.id.btn_back:
			finish();
			break;
		case R.id.rl_more_center:  //个人中心
			// The flag is read on every tap, so a login made elsewhere takes effect without
			// recreating this screen.
			if(SharedPreferencesManage.getDataBoolean(mContext, "is_loGIN")){
				mIntent = new Intent(this,PersonalCenterActivity.class);
				mIntent.putExtra("uid", mUser.getUid());
				startActivity(mIntent);
			}else{
				mIntent = new Intent(this,LoginActivity.class);
				startActivity(mIntent);
			}
			break;
		case R.id.rl_more_favorite:  //我的收藏
			if(SharedPreferencesManage.getDataBoolean(mContext, "is_loGIN")){
				mIntent = new Intent(this,MyFavoriteActivity.class);
				startActivity(mIntent);
			}else{
				mIntent = new Intent(this,LoginActivity.class);
				startActivity(mIntent);
			}
			break;			
		case R.id.rl_more_tire:  //问答
			// The question, about, disclaimer, agreement and contact rows open their screens
			// without any login check.
			mIntent = new Intent(this,TireActivity.class);
			startActivity(mIntent);
			break;	
		case R.id.rl_more_about_us: //关于我们
			mIntent = new Intent(this,AboutUsActivity.class);
			startActivity(mIntent);
			break;	
		case R.id.rl_more_disclaimer_note: //免责声明
			mIntent = new Intent(this,DisclaimerNoteActivity.class);
			startActivity(mIntent);
			break;	
		case R.id.rl_more_with_agreement: //用户协议 
			mIntent = new Intent(this,UserAgreementActivity.class);
			startActivity(mIntent);
			break;	
		case R.id.rl_more_contect_us: //联系我们
			mIntent = new Intent(this,ContectUsActivity.class);
			startActivity(mIntent);
			break;	
			
		case R.id.rl_more_back_account: //退出当前帐号
			// The psClick override writes false to "is_loGIN" and finishes this screen;
			// MoreActivity.this is needed because inside the anonymous DialogTemplate subclass,
			// this refers to the template.
			new DialogTemplate(mContext){
				@Override
				public void psClick(int id) {
					SharedPreferencesManage.setData(MoreActivity.this.mContext, "is_loGIN", false);
					MoreActivity.this.finish();
				}			
			}.showCommonExitDialog("确定要退出当前帐号？");			
			break;	
		}
		
	}
	
	
}
