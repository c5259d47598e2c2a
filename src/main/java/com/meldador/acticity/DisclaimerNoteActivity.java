/*
 * Shows the disclaimer layout as a fixed screen; tapping its back button calls finish, so the user
 * returns to the screen that opened it.
 */
package com.meldador.acticity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.meldador.R;

/**
 * 免责声明：显示布局里的说明文字，返回键关闭。
 */
public class DisclaimerNoteActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.disclaimer_note);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
