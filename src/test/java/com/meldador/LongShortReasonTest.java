/*
 * Walks the 多空理由 section against the test server. openSection goes from the home menu to the
 * debate list, and openDebate taps a child row and builds the detail screen from the intent it
 * started. row and reasons read the reason ListView through its adapter, leaving out header and
 * footer views. The tests rely on the server's fixed debates, users and page sizes and on the base
 * class's logIn. Answers arrive on worker threads, so new data is awaited with waitFor, while
 * requestsEnded waits for those workers without letting the main thread take their answers.
 */
package com.meldador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldador.acticity.LoginActivity;
import com.meldador.acticity.LongShortReasonActivity;
import com.meldador.acticity.LongShortReasonContentActivity;
import com.meldador.acticity.MainActivity;
import com.meldador.acticity.PersonalCenterActivity;
import com.meldador.mode.User;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Debates of cid 31, a debate's detail with both sides' reasons, adding a reason. */
public class LongShortReasonTest extends ServerTestBase {

	/** Opens 多空理由 from the home screen's side menu. */
	private static LongShortReasonActivity openSection() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView menu = (ListView) main.findViewById(R.id.lv_logo);
		// Menu position 1 is the second section, the same slot MainActivityTest maps to
		// LongShortReasonActivity.
		menu.performItemClick(null, 1, 1);
		Intent next = shadowOf(main).getNextStartedActivity();
		// Building with the captured intent hands its extras to the new screen.
		final LongShortReasonActivity list = Robolectric.buildActivity(LongShortReasonActivity.class, next).setup().get();
		// A known debate title from the server shows that the first page has loaded.
		waitFor(() -> shows(list, "沪指能否站稳三千点"));
		return list;
	}

	/** Taps the debate at child position c of group g and opens the screen it starts. */
	private static LongShortReasonContentActivity openDebate(LongShortReasonActivity list, int g, int c) throws Exception {
		ExpandableListView elv = (ExpandableListView) list.findViewById(R.id.elv_content);
		// The row view comes straight from the adapter, with no convertView, and stands in for the
		// tapped view.
		View row = elv.getExpandableListAdapter().getChildView(g, c, false, null, elv);
		// performItemClick needs the flat position, which counts the group headers and expanded
		// children before it. The packed child position converts to it, and c is passed as the id.
		elv.performItemClick(row, elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(LongShortReasonContentActivity.class.getName(), next.getComponent().getClassName());
		final LongShortReasonContentActivity debate = Robolectric.buildActivity(LongShortReasonContentActivity.class, next).setup().get();
		// An adapter appears only once the first page of reasons has arrived.
		waitFor(() -> ((ListView) debate.findViewById(R.id.lv_content)).getAdapter() != null);
		return debate;
	}

	/** The text of the row at position i of the reason list (header not counted): side and content. */
	private static String row(Activity debate, int i) {
		ListView lv = (ListView) debate.findViewById(R.id.lv_content);
		// Header views take the first adapter positions, so reason i sits at i plus the header
		// count.
		View v = lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
		return ((TextView) v.findViewById(R.id.tv_name)).getText() + " " + ((TextView) v.findViewById(R.id.tv_type)).getText()
				+ " " + ((TextView) v.findViewById(R.id.tv_content)).getText();
	}

	@Test
	public void debateShowsBothSidesAndTakesAReason() throws Exception {
		LongShortReasonActivity list = openSection();
		final LongShortReasonContentActivity debate = openDebate(list, 0, 0);
		// the read debate's row is grey; its view, reused for an unread one, is not
		ExpandableListView elv = (ExpandableListView) list.findViewById(R.id.elv_content);
		// The debate just opened is now read, so drawing its row again gives grey text.
		View read = elv.getExpandableListAdapter().getChildView(0, 0, false, null, elv);
		assertEquals(Color.GRAY, ((TextView) read.findViewById(R.id.tv_child_content)).getCurrentTextColor());
		// Reusing the grey row as convertView checks that the adapter resets the colour to black
		// instead of keeping it.
		View unread = elv.getExpandableListAdapter().getChildView(0, 1, false, read, elv);
		assertEquals(Color.BLACK, ((TextView) unread.findViewById(R.id.tv_child_content)).getCurrentTextColor());
		assertTrue(shows(debate, "沪指能否站稳三千点") && shows(debate, "浏览量：1") && shows(debate, "【沪指能否站稳三千点】"));
		assertEquals("zhangsan 做多理由 量能温和放大，站稳可期", row(debate, 0));
		assertEquals("lisi 做空理由 上方压力较大，先观望", row(debate, 1));
		// The first page holds four reasons, and tv_more fetches one more, making five.
		assertEquals(4, reasons(debate));
		((TextView) debate.findViewById(R.id.tv_more)).performClick();
		waitFor(() -> reasons(debate) == 5);
		assertEquals("zhangsan 做多理由 北向资金持续流入", row(debate, 4));

		// the debate's picture opens large and closes; a commenter's avatar opens that user's profile
		final ImageView img = (ImageView) debate.findViewById(R.id.iv_img);
		waitFor(() -> img.getBackground() != null);
		img.performClick();
		View big = debate.findViewById(R.id.iv_big_img);
		// The enlarged view must show the very same background drawable instance.
		assertTrue(big.getVisibility() == View.VISIBLE && big.getBackground() == img.getBackground());
		big.performClick();
		assertEquals(View.GONE, big.getVisibility());
		ListView lv = (ListView) debate.findViewById(R.id.lv_content);
		// This position is raw and not offset by headers as in row(). The avatar tapped belongs to
		// the user with uid 2.
		lv.getAdapter().getView(2, null, lv).findViewById(R.id.iv_pic).performClick();
		Intent profile = shadowOf(debate).getNextStartedActivity();
		assertEquals(PersonalCenterActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(2, profile.getIntExtra("uid", 0));

		// Posting as a different user from the reasons already shown.
		logIn("lisi", "654321");
		((EditText) debate.findViewById(R.id.et_view_kong)).setText("成交萎缩，反弹乏力");
		debate.findViewById(R.id.btn_kong).performClick();
		// After sending, the list reloads its first page: four rows with the new reason on top.
		waitFor(() -> reasons(debate) == 4 && row(debate, 0).equals("lisi 做空理由 成交萎缩，反弹乏力"));
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		// The reload must not add a second footer.
		assertEquals(1, lv.getFooterViewsCount());
	}

	private static int reasons(Activity debate) {
		ListView lv = (ListView) debate.findViewById(R.id.lv_content);
		// The adapter's count includes header and footer views, so both are taken off to count
		// reasons.
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	@Test
	public void reasonNeedsLoginTextAndOnlyOneSend() throws Exception {
		final LongShortReasonContentActivity debate = openDebate(openSection(), 0, 1);
		// Logged out, both the long and the short button start the login screen instead of
		// sending.
		debate.findViewById(R.id.btn_duo).performClick();
		assertEquals(LoginActivity.class, nextStarted(debate));
		debate.findViewById(R.id.btn_kong).performClick();
		assertEquals(LoginActivity.class, nextStarted(debate));

		logIn("zhangsan", "123456");
		((EditText) debate.findViewById(R.id.et_view_duo)).setText("  ");
		debate.findViewById(R.id.btn_duo).performClick();
		assertEquals("内容为空", ShadowToast.getTextOfLatestToast());
		((EditText) debate.findViewById(R.id.et_view_duo)).setText("铜库存持续下降");
		debate.findViewById(R.id.btn_duo).performClick();
		// This debate starts with one reason; the sent one makes two and comes first.
		waitFor(() -> reasons(debate) == 2 && row(debate, 0).equals("zhangsan 做多理由 铜库存持续下降"));
		((EditText) debate.findViewById(R.id.et_view_kong)).setText("需求仍弱");
		// The same user's reason on the other side is refused locally, and the count stays at 2.
		debate.findViewById(R.id.btn_kong).performClick();
		assertEquals("已经评论过", ShadowToast.getTextOfLatestToast());
		assertEquals(2, reasons(debate));
	}

	@Test
	public void aRefusedReasonIsReportedAndSendingStaysOpen() throws Exception {
		// logged in on an earlier run: the app keeps the login flag, the server knows no session
		logIn("zhangsan", "123456");
		// A blank User replaces the logged-in one while the saved login flag stays set, so the
		// send is refused by the server.
		MainActivity.mUser = new User();
		final LongShortReasonContentActivity debate = openDebate(openSection(), 0, 1);
		((EditText) debate.findViewById(R.id.et_view_duo)).setText("铜库存持续下降");
		debate.findViewById(R.id.btn_duo).performClick();
		waitFor(() -> "发送失败，请重新发送".equals(ShadowToast.getTextOfLatestToast()));
		// The refused reason is not added; the single existing reason remains.
		assertEquals(1, reasons(debate));
		logIn("zhangsan", "123456");
		// The text is still in the field, so tapping again after a real login sends it.
		debate.findViewById(R.id.btn_duo).performClick();
		waitFor(() -> reasons(debate) == 2 && row(debate, 0).equals("zhangsan 做多理由 铜库存持续下降"));
	}

	@Test
	public void aReasonWithoutAvatarShowsNoneAndOpensNoProfile() throws Exception {
		final LongShortReasonContentActivity debate = openDebate(openSection(), 0, 2);
		ListView lv = (ListView) debate.findViewById(R.id.lv_content);
		// Builds the first reason's row and waits for its avatar to load.
		final View first = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
		waitFor(() -> first.findViewById(R.id.iv_pic).getBackground() != null);
		// zhaoliu's row drawn in the view of zhangsan's
		View second = lv.getAdapter().getView(lv.getHeaderViewsCount() + 1, first, lv);
		assertEquals("zhaoliu", ((TextView) second.findViewById(R.id.tv_name)).getText().toString());
		assertNull(second.findViewById(R.id.iv_pic).getBackground());
		second.findViewById(R.id.iv_pic).performClick();
		assertNull(nextStarted(debate));
	}

	@Test
	public void debateRefreshAfterMoreShowsTheFirstPage() throws Exception {
		final LongShortReasonContentActivity debate = openDebate(openSection(), 0, 0);
		((TextView) debate.findViewById(R.id.tv_more)).performClick();
		waitFor(() -> reasons(debate) == 5);
		// Refreshing after paging returns to the four-row first page with one footer.
		debate.findViewById(R.id.btn_refresh).performClick();
		waitFor(() -> reasons(debate) == 4);
		assertEquals("zhangsan 做多理由 量能温和放大，站稳可期", row(debate, 0));
		assertEquals(1, ((ListView) debate.findViewById(R.id.lv_content)).getFooterViewsCount());
	}

	@Test
	public void refreshAfterMoreReloadsTheFirstPage() throws Exception {
		final LongShortReasonActivity list = openSection();
		final ExpandableListView elv = (ExpandableListView) list.findViewById(R.id.elv_content);
		// The first load's child count for group 0; its last child carries the "more" control.
		final int first = elv.getExpandableListAdapter().getChildrenCount(0);
		elv.getExpandableListAdapter().getChildView(0, first - 1, true, null, elv).findViewById(R.id.ll_more).performClick();
		// Either the group grows or the server reports no more data; both end the wait.
		waitFor(() -> elv.getExpandableListAdapter().getChildrenCount(0) != first || "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		// A refresh installs a new adapter, so identity shows when it is done.
		final Object before = elv.getExpandableListAdapter();
		list.findViewById(R.id.btn_refresh).performClick();
		waitFor(() -> elv.getExpandableListAdapter() != before);
		assertEquals(first, elv.getExpandableListAdapter().getChildrenCount(0));
		assertTrue(shows(list, "沪指能否站稳三千点"));
	}

	@Test
	public void groupsChangeOnlyWhenTheScreenTakesTheAnswer() throws Exception {
		final LongShortReasonActivity list = openSection();
		final ExpandableListView elv = (ExpandableListView) list.findViewById(R.id.elv_content);
		final ExpandableListAdapter shown = elv.getExpandableListAdapter();
		// Child 3 is the last of the first page's four, asserted just below.
		shown.getChildView(0, 3, true, null, elv).findViewById(R.id.ll_more).performClick();
		// Workers finish while the main thread stays idle, so the shown adapter must still have
		// four children. The answer takes effect only when the main thread handles it.
		requestsEnded();
		assertEquals(4, shown.getChildrenCount(0));
		waitFor(() -> elv.getExpandableListAdapter() != shown);
		assertEquals(5, elv.getExpandableListAdapter().getChildrenCount(0));

		// refresh tapped twice; meanwhile a row still opens its debate; the groups then show once
		final Object before = elv.getExpandableListAdapter();
		// Two refreshes queued back to back, while a row still opens its debate.
		list.findViewById(R.id.btn_refresh).performClick();
		list.findViewById(R.id.btn_refresh).performClick();
		openDebate(list, 0, 1);
		requestsEnded();
		waitFor(() -> elv.getExpandableListAdapter() != before);
		// After both answers, two groups with a first page of four show that the groups are not
		// doubled.
		assertEquals(2, elv.getExpandableListAdapter().getGroupCount());
		assertEquals(4, elv.getExpandableListAdapter().getChildrenCount(0));
	}

	/** Waits, without running the main thread, until the screens' request threads have ended. */
	private static void requestsEnded() throws Exception {
		// Gives up after 10 s by failing the assertion.
		long end = System.currentTimeMillis() + 10000;
		// Looks for any live thread with a frame in com.meldador.acticity. The test's own frames
		// sit outside that prefix, so the test thread never counts.
		while (Thread.getAllStackTraces().values().stream()
				.anyMatch(s -> Arrays.stream(s).anyMatch(f -> f.getClassName().startsWith("com.meldador.acticity.")))) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
