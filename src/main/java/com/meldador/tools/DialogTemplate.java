/*
 * Builds and shows several kinds of dialog for a context and routes the user's choice to the
 * subclass through psClick. List dialogs pass the chosen index, confirm buttons pass the which
 * value from the system listener, and the custom exit dialog passes 1. Cancel and back buttons
 * only close the dialog without calling psClick. A subclass must implement psClick and supply the
 * context to the constructor.
 */
package com.meldador.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meldador.R;

public abstract class DialogTemplate
{

	private Context	mContext;

	/**
	 * Receives the value of a choice; values overlap across dialogs, e.g. list index 1 and the
	 * exit confirm both give 1, so a subclass using several dialogs must tell them apart itself.
	 */
	public abstract void psClick(int position);

	public DialogTemplate(Context _context)
	{
		this.mContext = _context;
	}

	/**
	 * 多选单类型的Dialog
	 * 
	 * @param _title
	 * @param items
	 */
	public void showItemDialog(String _title, CharSequence[] items)
	{
		AlertDialog.Builder dialogBuilder;
		dialogBuilder = new AlertDialog.Builder(mContext).setTitle(_title).
		setItems(items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int which)
			{
				// 经过证实which里返回的是点击项的index；
				psClick(which);
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * 普通的Dialog
	 * 
	 * @param _title
	 * @param _msg
	 */
	public void showDialog(String _title, String _msg)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
		dialogBuilder.setTitle(_title);
		dialogBuilder.setMessage(_msg);
		dialogBuilder.setPositiveButton(R.string.dialog_sure, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// 经过证实which返回值是-1；
				psClick(which);
			}
		});
		dialogBuilder.setNegativeButton(R.string.dialog_cancle, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		dialogBuilder.create();
		dialogBuilder.show();
	}

	public void createAndShowNetworkDialog()
	{
		new AlertDialog.Builder(mContext).setTitle(R.string.dialog_wifi_title).setMessage(R.string.dialog_wifi_netfailed).setNegativeButton(R.string.dialog_back, null).setPositiveButton(R.string.dialog_wifi_setting, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// which here is the positive-button value, the same one the confirm button in
				// showDialog passes.
				psClick(which);
			}
		}).setOnKeyListener(new DialogInterface.OnKeyListener()
		{

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// Consumes the search key so it has no effect on the dialog; every other key gets
				// default handling.
				if (keyCode == KeyEvent.KEYCODE_SEARCH)
				{
					return true;
				}
				return false;
			}
		}).show();
	}

	public void showCommonExitDialog(String content)
	{

		// The dialog is shown before its views are looked up; the ids come from the dg_exit layout
		// set on it.
		final Dialog dg = new Dialog(mContext, R.style.dialog);
		dg.setContentView(R.layout.dg_exit);
		dg.show();
		Button mExitBtn = (Button) dg.findViewById(R.id.more_exit_true);
		Button mCancelBtn = (Button) dg.findViewById(R.id.more_exit_cancel);
		TextView mExitTv = (TextView) dg.findViewById(R.id.more_exit_content);
		mExitTv.setText(content);
		mExitBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dg.dismiss();
				// Dismisses before calling psClick, so the subclass runs with the dialog already
				// closed.
				psClick(1);
			}
		});
		mCancelBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dg.dismiss();
			}
		});
	}
}
