/*
 * Covers the More area against the test server. Favourites are paged, removed from the article
 * screen and deleted by long press. The More screen routes before and after login and offers a
 * logout dialog, the grouped Q&A screen pages each group and takes new questions, and the info
 * pages show their text. favorites waits until the favourite list shows a given number of rows
 * plus its trailing "more" item. toastAfter clears recorded toasts, runs a tap and waits for one
 * exact toast, and more taps a group's "more" control and waits for the list or a toast.
 */
package com.meldador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.meldador.acticity.AboutUsActivity;
import com.meldador.acticity.ContectUsActivity;
import com.meldador.acticity.ContentActivity;
import com.meldador.acticity.DisclaimerNoteActivity;
import com.meldador.acticity.LoginActivity;
import com.meldador.acticity.MainActivity;
import com.meldador.acticity.MoreActivity;
import com.meldador.acticity.MyFavoriteActivity;
import com.meldador.acticity.PersonalCenterActivity;
import com.meldador.acticity.TireActivity;
import com.meldador.acticity.UserAgreementActivity;
import com.meldador.datacenter.HttpManager;
import com.meldador.datacenter.IDataCenter;
import com.meldador.mode.Favorite;
import com.meldador.mode.Qusetion;
import com.meldador.weibo.SharedPreferencesManage;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Favourites, More, Q&A, info pages, and the rules they rest on. */
public class MoreTest extends ServerTestBase {

	private static ListAdapter favorites(MyFavoriteActivity fav, int rows) throws Exception {
		final ListView lv = (ListView) fav.findViewById(R.id.lv_favorite);
		// The adapter ends with a "more" item, so two favourites mean a count of 3.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows + 1);
		return lv.getAdapter();
	}

	private static String title(ListAdapter a, int row) {
		// Only data rows hold a Favorite; the trailing item would not cast.
		return ((Favorite) a.getItem(row)).getTitle();
	}

	private static void toastAfter(Runnable tap, final String toast) throws Exception {
		// Without the reset, an earlier toast with the same text would end the wait at once.
		ShadowToast.reset();
		tap.run();
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void favouriteRemovedInTheArticleLeavesTheList() throws Exception {
		logIn("zhangsan", "123456");
		MyFavoriteActivity fav = Robolectric.buildActivity(MyFavoriteActivity.class).setup().get();
		ListAdapter list = favorites(fav, 2);
		assertEquals("周二：统计局公布CPI数据", title(list, 0));
		assertEquals("一图看懂今日大盘", title(list, 1));

		ListView lv = (ListView) fav.findViewById(R.id.lv_favorite);
		// The list opens articles for a result, so the intent is read from the for-result queue.
		lv.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult open = shadowOf(fav).getNextStartedActivityForResult();
		assertEquals(ContentActivity.class.getName(), open.intent.getComponent().getClassName());
		ContentActivity content = Robolectric.buildActivity(ContentActivity.class, open.intent).setup().get();
		waitFor(() -> shows(content, "统计局公布CPI数据】"));
		// An article already in favourites offers 取消收藏 on its button.
		assertTrue(shows(content, "取消收藏"));
		toastAfter(() -> content.findViewById(R.id.btn_text_favorite).performClick(), "取消成功");
		content.findViewById(R.id.btn_back).performClick();
		assertTrue(content.isFinishing());
		// Hands the article's result code and intent to the list through Robolectric, which runs
		// the list's onActivityResult with them.
		shadowOf(fav).receiveResult(open.intent, shadowOf(content).getResultCode(), shadowOf(content).getResultIntent());

		list = lv.getAdapter();
		// One favourite plus the "more" item; the removed one is gone and the other moves up.
		assertEquals(2, list.getCount());
		assertEquals("一图看懂今日大盘", title(list, 0));
		// A fresh screen reloads from the server, showing that the removal was stored there.
		MyFavoriteActivity again = Robolectric.buildActivity(MyFavoriteActivity.class).setup().get();
		assertEquals("一图看懂今日大盘", title(favorites(again, 1), 0));
	}

	@Test
	public void favouritesPageOnAndDeleteByLongPress() throws Exception {
		logIn("zhangsan", "123456");
		// The adds only need to happen, so both callbacks do nothing.
		IDataCenter.IDataCenterEvent ignore = new IDataCenter.IDataCenterEvent() {
			public void onDataRequestSucc(String jsonStr) {
			}

			public void onDataRequestFail(int errorCode, String jsonStr) {
			}
		};
		// Nine adds plus the two existing favourites make eleven, one more than the ten on the
		// first page.
		for (int aid : new int[] { 14011, 14012, 14013, 14014, 14015, 14021, 14022, 14023, 14024 }) {
			HttpManager.getDataCenter().getFavorite(ignore, HttpManager.HttpMethod.POST,
					MainActivity.mUser.getAccess_token(), 1, aid, "add", 0, 0);
		}
		MyFavoriteActivity fav = Robolectric.buildActivity(MyFavoriteActivity.class).setup().get();
		favorites(fav, 10);
		final ListView lv = (ListView) fav.findViewById(R.id.lv_favorite);
		// Position 10 is the "more" item after ten rows.
		lv.performItemClick(null, 10, 0);
		// the worker hands its page over; the shown list grows only when the answer is handled
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end && lv.getAdapter().getCount() == 11; ) {
			Thread.sleep(20);
		}
		assertEquals(11, lv.getAdapter().getCount());
		ListAdapter list = favorites(fav, 11);
		// The eleventh favourite arrives at the end of the list.
		assertEquals("一图看懂今日大盘", title(list, 10));
		// Position 11 is now the "more" item, and a further page gives the no-data toast.
		toastAfter(() -> lv.performItemClick(null, 11, 0), "没有数据了");

		assertEquals("两市成交额突破五千亿", title(list, 0));
		// Long-presses the first visible row.
		longPress(lv, lv.getChildAt(0));
		assertNull("the row's click does not follow", shadowOf(fav).getNextStartedActivityForResult());
		// The dialog's positive button confirms the deletion.
		toastAfter(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(), "删除成功");
		// One row fewer: ten favourites plus the "more" item.
		assertEquals(11, lv.getAdapter().getCount());
		MyFavoriteActivity again = Robolectric.buildActivity(MyFavoriteActivity.class).setup().get();
		// The next favourite now heads the list loaded from the server.
		assertEquals("券商板块午前走强", title(favorites(again, 10), 0));
	}

	private static void longPress(View list, View row) {
		long t = SystemClock.uptimeMillis();
		// Row edges are in the list's coordinates, and the +1 puts the touch inside the row.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getLeft() + 1, row.getTop() + 1, 0));
		// Advancing the main looper by a second lets the long-press timeout fire while the finger
		// is down.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The finger lifts 1000 ms after the down event, at the same point.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, row.getLeft() + 1, row.getTop() + 1, 0));
		// Runs the work that the release posted.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void favouritesFailureClosesTheDialog() throws Exception {
		// logged out, the server refuses the list
		Robolectric.buildActivity(MyFavoriteActivity.class).setup();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		logIn("zhangsan", "123456");
		// With the server stopped the request cannot connect, and the connect_error text is
		// expected as a toast.
		server.stop();
		MyFavoriteActivity fav = Robolectric.buildActivity(MyFavoriteActivity.class).setup().get();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(fav.getString(R.string.connect_error), ShadowToast.getTextOfLatestToast());
	}

	private static Class<?> tap(MoreActivity more, int row) throws Exception {
		more.findViewById(row).performClick();
		return nextStarted(more);
	}

	@Test
	public void moreOpensItsScreensAndLogsOut() throws Exception {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		// Logged out, both the centre and the favourites lead to login.
		assertEquals(LoginActivity.class, tap(more, R.id.rl_more_center));
		assertEquals(LoginActivity.class, tap(more, R.id.rl_more_favorite));
		assertEquals(TireActivity.class, tap(more, R.id.rl_more_tire));
		assertEquals(AboutUsActivity.class, tap(more, R.id.rl_more_about_us));
		assertEquals(DisclaimerNoteActivity.class, tap(more, R.id.rl_more_disclaimer_note));
		assertEquals(UserAgreementActivity.class, tap(more, R.id.rl_more_with_agreement));
		assertEquals(ContectUsActivity.class, tap(more, R.id.rl_more_contect_us));

		logIn("zhangsan", "123456");
		more.findViewById(R.id.rl_more_center).performClick();
		Intent centre = shadowOf(more).getNextStartedActivity();
		assertEquals(PersonalCenterActivity.class.getName(), centre.getComponent().getClassName());
		// The logged-in user's uid, 1, is passed to the personal centre.
		assertEquals(1, centre.getIntExtra("uid", 0));
		assertEquals(MyFavoriteActivity.class, tap(more, R.id.rl_more_favorite));

		more.findViewById(R.id.rl_more_back_account).performClick();
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(shows(exit.getWindow().getDecorView(), "确定要退出当前帐号？"));
		exit.findViewById(R.id.more_exit_cancel).performClick();
		// Cancelling keeps the stored login flag and leaves the screen open.
		assertTrue(SharedPreferencesManage.getDataBoolean(more, "is_loGIN"));
		assertFalse(more.isFinishing());
		more.findViewById(R.id.rl_more_back_account).performClick();
		// Confirming clears the flag and finishes the screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.more_exit_true).performClick();
		assertFalse(SharedPreferencesManage.getDataBoolean(more, "is_loGIN"));
		assertTrue(more.isFinishing());
	}

	private static Qusetion.Qusetion_item question(ExpandableListAdapter a, int group, int child) {
		return (Qusetion.Qusetion_item) a.getChild(group, child);
	}

	@Test
	public void questionsShowByGroupAndTakeANewOne() throws Exception {
		logIn("zhangsan", "123456");
		TireActivity tire = Robolectric.buildActivity(TireActivity.class).setup().get();
		final ExpandableListView elv = (ExpandableListView) tire.findViewById(R.id.elv_content);
		waitFor(() -> elv.getExpandableListAdapter() != null);
		ExpandableListAdapter a = elv.getExpandableListAdapter();
		// Three groups holding 4, 2 and 4 children on the first load.
		assertEquals(3, a.getGroupCount());
		assertEquals(4, a.getChildrenCount(0));
		assertEquals(2, a.getChildrenCount(1));
		assertEquals(4, a.getChildrenCount(2));
		assertEquals("股指期货的交易时间是什么？", question(a, 0, 0).getContent());
		assertEquals("下周会降准吗？", question(a, 1, 0).getContent());
		assertTrue(elv.isGroupExpanded(2));

		// Paging group 0 grows it from 4 to 6 children.
		ExpandableListAdapter b = more(elv, 0, null);
		assertEquals(6, b.getChildrenCount(0));
		assertEquals("手续费怎么收取？", question(b, 0, 5).getContent());

		final EditText et = (EditText) tire.findViewById(R.id.et_send);
		// Text of spaces only is refused with a toast.
		et.setText("  ");
		tire.findViewById(R.id.btn_send).performClick();
		assertEquals("发送内容不能为空", ShadowToast.getTextOfLatestToast());
		et.setText("明天开盘怎么看？");
		final ExpandableListAdapter before = elv.getExpandableListAdapter();
		toastAfter(() -> tire.findViewById(R.id.btn_send).performClick(), "发送成功");
		// A posted question brings a new adapter: group 1 goes from 2 to 3 children, the question
		// sits on top with the sender's name, and the input is cleared.
		waitFor(() -> elv.getExpandableListAdapter() != before);
		ExpandableListAdapter after = elv.getExpandableListAdapter();
		assertEquals(3, after.getChildrenCount(1));
		assertEquals("明天开盘怎么看？", question(after, 1, 0).getContent());
		assertEquals("zhangsan", question(after, 1, 0).getName());
		assertEquals("", et.getText().toString());
	}

	/** Taps the "more" row of a group and waits for the list to follow (or for the toast). */
	private static ExpandableListAdapter more(ExpandableListView elv, int group, String toast) throws Exception {
		final ExpandableListAdapter before = elv.getExpandableListAdapter();
		ShadowToast.reset();
		// The group's last child view holds the "more" control.
		before.getChildView(group, before.getChildrenCount(group) - 1, true, null, elv).findViewById(R.id.ll_more).performClick();
		// With no toast given, the wait ends when a new adapter appears; otherwise it ends on that
		// exact toast.
		waitFor(() -> toast == null ? elv.getExpandableListAdapter() != before : toast.equals(ShadowToast.getTextOfLatestToast()));
		return elv.getExpandableListAdapter();
	}

	@Test
	public void questionsMorePagesEachGroupOnItsOwn() throws Exception {
		// Logged out here; paging does not need a login.
		TireActivity tire = Robolectric.buildActivity(TireActivity.class).setup().get();
		final ExpandableListView elv = (ExpandableListView) tire.findViewById(R.id.elv_content);
		waitFor(() -> elv.getExpandableListAdapter() != null);
		// Group 2 grows from 4 to 5 without touching group 0, which then grows from 4 to 6.
		ExpandableListAdapter a = more(elv, 2, null);
		assertEquals(5, a.getChildrenCount(2));
		assertEquals("如何参与投票？", question(a, 2, 4).getContent());
		a = more(elv, 0, null);
		assertEquals(6, a.getChildrenCount(0));
		// A further page of group 0 gives the no-data toast and leaves it at 6.
		a = more(elv, 0, "没有数据了");
		assertEquals(6, a.getChildrenCount(0));
	}

	@Test
	public void infoPagesShowTheirTextAndGoBack() throws Exception {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		int[] rows = { R.id.rl_more_about_us, R.id.rl_more_disclaimer_note, R.id.rl_more_with_agreement, R.id.rl_more_contect_us };
		// Parallel to rows: texts[i] is the text page i must show.
		int[] texts = { R.string.about_us_content, R.string.disclaimer_note_content, R.string.with_agreement_content, R.string.company_phone };
		for (int i = 0; i < rows.length; i++) {
			more.findViewById(rows[i]).performClick();
			Intent next = shadowOf(more).getNextStartedActivity();
			@SuppressWarnings("unchecked")
			Activity page = Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
			// The class name is the assertion message, so a failure names the page.
			assertTrue(next.getComponent().getClassName(), shows(page, more.getString(texts[i])));
			page.findViewById(R.id.btn_back).performClick();
			assertTrue(page.isFinishing());
		}
	}
}
