/*
 * Shows the user agreement with back, accept and decline buttons. Accept sets RESULT_OK and
 * closes, so a caller that used startActivityForResult can detect acceptance. Back and decline
 * close without setting a result, which the caller receives as RESULT_CANCELED.
 */
package com.meldador.acticity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.meldador.R;

/**
 * 同意用户协议
 *
 */
public class AgreementActivity extends Activity implements OnClickListener{

	private Button btn_back, btn_accept, btn_no_accept;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agreement);
		
		init();
		
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	private void init(){
		btn_back = (Button) findViewById(R.id.btn_agreement_back);
		btn_accept = (Button) findViewById(R.id.btn_accept);
		btn_no_accept = (Button) findViewById(R.id.btn_no_accept);
		btn_back.setOnClickListener(this);
		btn_accept.setOnClickListener(this);
		btn_no_accept.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_agreement_back:
			finish();
			break;
		case R.id.btn_accept:
			// The result must be set before finish so that it reaches the caller.
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.btn_no_accept:
			finish();
			break;
		}
	}

}
