/*
 * Builds a DialogTemplate on a bare Activity, overriding psClick to record each position it
 * receives in clicks. Each test then opens one kind of dialog and checks which choice, if any,
 * reaches psClick. After a click the main looper is idled, so any callback posted to it has run
 * before clicks is read.
 */
package com.meldador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.meldador.tools.DialogTemplate;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Each dialog of DialogTemplate reports its choice to psClick. */
public class DialogTemplateTest extends ServerTestBase {
	/**
	 * Compared through toString, so "[2]" means exactly one call, with position 2.
	 */
	private final List<Integer> clicks = new ArrayList<Integer>();

	private DialogTemplate template() {
		// A plain Activity is enough as the dialogs' context, and each call builds a fresh one.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		return new DialogTemplate(activity) {
			@Override
			public void psClick(int position) {
				clicks.add(position);
			}
		};
	}

	@Test
	public void itemDialogReportsTappedIndex() {
		template().showItemDialog("字号", new CharSequence[] { "小", "中", "大" });
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("中", shadowOf(dialog).getItems()[1]);
		shadowOf(dialog).clickOnItem(2);
		ShadowLooper.idleMainLooper();
		assertEquals("[2]", clicks.toString());
	}

	@Test
	public void confirmDialogPositiveReportsMinusOneNegativeOnlyCloses() {
		template().showDialog("提示", "确定吗？");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定吗？", shadowOf(dialog).getMessage());
		// The negative button closes the dialog without calling psClick at all.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertTrue(clicks.isEmpty());

		template().showDialog("提示", "确定吗？");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The positive button reports -1, which is the value of DialogInterface.BUTTON_POSITIVE.
		assertEquals("[-1]", clicks.toString());
	}

	@Test
	public void networkDialogSettingsReportsMinusOneAndSwallowsSearch() {
		template().createAndShowNetworkDialog();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络不可用", shadowOf(dialog).getTitle());
		// dispatchKeyEvent returns true for the search key, so the key is consumed and the dialog
		// stays open.
		assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
		assertTrue(dialog.isShowing());
		assertEquals("设置网络", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("[-1]", clicks.toString());
	}

	@Test
	public void exitDialogShowsTextAndReportsOneOnConfirm() {
		template().showCommonExitDialog("确定要退出当前帐号？");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(shows(dialog.getWindow().getDecorView(), "确定要退出当前帐号？"));
		// This dialog uses its own layout, whose views are found by id, instead of AlertDialog
		// buttons. Confirming reports 1, unlike the -1 of the alert dialogs.
		dialog.findViewById(R.id.more_exit_cancel).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(clicks.isEmpty());

		template().showCommonExitDialog("确定要退出当前帐号？");
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.more_exit_true).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("[1]", clicks.toString());
	}
}
