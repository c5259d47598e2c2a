package com.meldador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldador.acticity.AgencyActivity;
import com.meldador.acticity.ArticleListActivity;
import com.meldador.acticity.ContentActivity;
import com.meldador.acticity.LongShortReasonContentActivity;
import com.meldador.acticity.MainActivity;
import com.meldador.acticity.PrivateHeavenEarthActivity;
import com.meldador.acticity.TransactionFeelingsActivity;
import com.meldador.acticity.XingYeSpecialColumnActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The sections of expandable groups, opened from the home screen's side menu. */
public class SectionsTest extends ServerTestBase {

	/** Taps the side menu's entry at this position and starts the screen it asks for. */
	@SuppressWarnings("unchecked")
	static Activity openFromMenu(int position) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView menu = (ListView) main.findViewById(R.id.lv_logo);
		menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
		Intent next = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
	}

	private static ExpandableListView list(Activity a) {
		return (ExpandableListView) a.findViewById(R.id.elv_content);
	}

	private static int rows(Activity a, int group) {
		return list(a).getExpandableListAdapter().getChildrenCount(group);
	}

	private static View row(Activity a, int group, int child) {
		ExpandableListAdapter ad = list(a).getExpandableListAdapter();
		return ad.getChildView(group, child, child + 1 == ad.getChildrenCount(group), null, list(a));
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Waits for a new set of groups and checks the first two names, each expanded with rows of distinct titles. */
	private static void waitForGroups(final Activity a, final ExpandableListAdapter before, String first, String second, int size) throws Exception {
		waitFor(() -> list(a).getExpandableListAdapter() != before && !ShadowDialog.getLatestDialog().isShowing());
		ExpandableListAdapter ad = list(a).getExpandableListAdapter();
		assertEquals(2, ad.getGroupCount());
		assertEquals(first, text(ad.getGroupView(0, true, null, list(a)), R.id.tv_group_tilte));
		assertEquals(second, text(ad.getGroupView(1, true, null, list(a)), R.id.tv_group_tilte));
		for (int g = 0; g < ad.getGroupCount(); g++) {
			assertTrue(list(a).isGroupExpanded(g));
			assertEquals(size, distinctTitles(a, g));
		}
	}

	private static int distinctTitles(Activity a, int group) {
		Set<String> titles = new HashSet<String>();
		for (int c = 0; c < rows(a, group); c++) {
			titles.add(text(row(a, group, c), R.id.tv_child_title));
		}
		assertEquals(rows(a, group), titles.size());
		return titles.size();
	}

	/** Taps "more" on the group's last row (the only row showing it) and waits for the answer. */
	private static void more(Activity a, int group) throws Exception {
		View last = row(a, group, rows(a, group) - 1);
		assertEquals(View.VISIBLE, last.findViewById(R.id.ll_more).getVisibility());
		assertEquals(View.GONE, row(a, group, 0).findViewById(R.id.ll_more).getVisibility());
		ShadowToast.reset();
		last.findViewById(R.id.ll_more).performClick();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Taps the row, on its own listener where it has one, else on the list's; answers the article it opens. */
	private static int open(Activity a, int group, int child) {
		View row = row(a, group, child);
		if (!row.findViewById(R.id.ll_content).performClick()) {
			list(a).performItemClick(row, list(a).getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
		}
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ContentActivity.class.getName(), next.getComponent().getClassName());
		return next.getIntExtra("id", 0);
	}

	/** "More" appends the group's next page, then says there is no more; refresh reloads; a row opens its article. */
	private static void moreRefreshOpen(Activity a, String first, String second, int articleOfSecondGroup) throws Exception {
		more(a, 0);
		assertEquals(5, distinctTitles(a, 0));
		more(a, 0);
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
		assertEquals(5, rows(a, 0));
		more(a, 1);
		assertEquals(5, distinctTitles(a, 1));

		// the rows shown open while a refresh is pending; a second tap before the answer adds no groups
		ExpandableListAdapter before = list(a).getExpandableListAdapter();
		a.findViewById(R.id.btn_refresh).performClick();
		a.findViewById(R.id.btn_refresh).performClick();
		assertEquals(articleOfSecondGroup, open(a, 1, 0));
		waitFor(ServerTestBase::noScreenThreadLeft);
		waitForGroups(a, before, first, second, 4);
		assertEquals(articleOfSecondGroup, open(a, 1, 0));

		// the read row is grey; its view, reused for an unread row, is not
		ExpandableListAdapter ad = list(a).getExpandableListAdapter();
		View read = ad.getChildView(1, 0, false, null, list(a));
		assertEquals(Color.GRAY, ((TextView) read.findViewById(R.id.tv_child_content)).getCurrentTextColor());
		View unread = ad.getChildView(1, 1, false, read, list(a));
		assertEquals(Color.BLACK, ((TextView) unread.findViewById(R.id.tv_child_content)).getCurrentTextColor());
	}

	@Test
	public void expandableSectionsLoadMoreRefreshAndOpen() throws Exception {
		// menu position, column id, its two sub-columns (the seed numbers a sub-column's articles cid * 10 + 1...)
		Object[][] screens = { { 2, 28, "私募动态", "私募观点" }, { 3, 25, "短线策略", "中长线策略" }, { 4, 22, "大盘图解", "板块图解" },
				{ 7, 29, "国内市场", "国际市场" }, { 8, 30, "公司公告", "公司新闻" } };
		for (Object[] s : screens) {
			Activity a = openFromMenu((Integer) s[0]);
			waitForGroups(a, null, (String) s[2], (String) s[3], 4);
			moreRefreshOpen(a, (String) s[2], (String) s[3], ((Integer) s[1] * 100 + 2) * 10 + 1);
		}
	}

	@Test
	public void xingYeColumnSwitchesCategories() throws Exception {
		ActivityController<XingYeSpecialColumnActivity> controller = Robolectric.buildActivity(XingYeSpecialColumnActivity.class).setup();
		Activity a = controller.get();
		GridView nav = (GridView) a.findViewById(R.id.gridview);
		String[] names = { "交易日历", "兴证快报", "持单建议", "周月报", "投资分析", "金融与理财", "生活万事通" };
		assertEquals(names.length, nav.getAdapter().getCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((TextView) nav.getAdapter().getView(i, null, nav)).getText().toString());
		}
		waitForGroups(a, null, "本周日历", "重要事件", 4);

		ExpandableListAdapter before = list(a).getExpandableListAdapter();
		nav.getAdapter().getView(1, null, nav).performClick();
		waitForGroups(a, before, "早间快报", "午间快报", 4);
		assertFalse(shows(a, "本周日历"));
		moreRefreshOpen(a, "早间快报", "午间快报", 14021);

		// the category bar's listening thread ends with the screen
		Callable<Long> listening = () -> Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("listen scroll end")).count();
		long threads = listening.call();
		controller.destroy();
		waitFor(() -> listening.call() == threads - 1);
	}

	@Test
	public void sectionsSayWhenTheServerCannotBeReached() throws Exception {
		server.stop();
		for (Class<? extends Activity> screen : Arrays.asList(XingYeSpecialColumnActivity.class, PrivateHeavenEarthActivity.class,
				AgencyActivity.class, TransactionFeelingsActivity.class, ArticleListActivity.class,
				LongShortReasonContentActivity.class)) {
			ShadowToast.reset();
			Robolectric.buildActivity(screen).setup();
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null && !ShadowDialog.getLatestDialog().isShowing());
			assertEquals("网络连接错误，请稍后重试", ShadowToast.getTextOfLatestToast());
		}
	}
}
