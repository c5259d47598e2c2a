/*
 * Splash screen shown full screen for 2000 ms, after which a delayed message opens MainActivity
 * and finishes this screen.
 */
package com.meldador.acticity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.meldador.R;

public class LoadActivity extends Activity {
	private Context mContext=null;
	private Handler handler=null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);// 全屏显示
		setContentView(R.layout.loading);
		
		mContext=this;
		
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				mContext.startActivity(new Intent(mContext,MainActivity.class));
				LoadActivity.this.finish();
				
			}
		};
		// The message carries no data; its arrival alone starts MainActivity and finishes this
		// screen.
		handler.sendMessageDelayed(new Message(), 2000);
	}

	@Override
	protected void onDestroy() {
		// Left before the 2000 ms: MainActivity is not opened.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
