package com.meldador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.meldador.acticity.AgencyListActivity;
import com.meldador.acticity.ArticleListActivity;
import com.meldador.acticity.ContentActivity;
import com.meldador.acticity.PersonalCenterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Agencies with their latest items; the full list of agencies; an expert's articles. */
public class AgenciesTest extends ServerTestBase {

	private static ListView loaded(Activity a, int id) throws Exception {
		final ListView lv = (ListView) a.findViewById(id);
		waitFor(() -> lv.getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
		return lv;
	}

	/** Taps the view and answers the screen it starts, checking its class. */
	private static Intent tap(Activity a, View v, Class<?> next) {
		v.performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(next.getName(), i.getComponent().getClassName());
		return i;
	}

	private static Intent tapRow(Activity a, ListView lv, int position, Class<?> next) {
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(next.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void agencyScreensOpenListsArticlesAndProfiles() throws Exception {
		// menu position, column id, its agencies in the seed, the first one's id, name and article count
		// (the seed numbers an expert's user 10000 + id and its articles id * 10 + 1...)
		Object[][] screens = { { 5, 21, 12, 2101, "东海研究所", 3 }, { 6, 20, 11, 2001, "王明", 3 }, { 9, 32, 10, 3201, "股海老兵", 4 } };
		for (Object[] s : screens) {
			int cid = (Integer) s[1], agencies = (Integer) s[2], did = (Integer) s[3], articles = (Integer) s[5];
			String name = (String) s[4];
			Activity a = SectionsTest.openFromMenu((Integer) s[0]);
			ListView lv = loaded(a, R.id.lv_content);
			assertEquals(agencies + 1, lv.getAdapter().getCount());
			// a refresh keeps the rows shown until its answer, which leaves one footer; a second tap adds no rows
			a.findViewById(R.id.btn_refresh).performClick();
			assertEquals(agencies + 1, lv.getAdapter().getCount());
			a.findViewById(R.id.btn_refresh).performClick();
			waitFor(ServerTestBase::noScreenThreadLeft);
			assertEquals(agencies + 1, lv.getAdapter().getCount());
			assertEquals(1, lv.getFooterViewsCount());

			// the first agency: avatar, its three latest items, the link to its articles
			View row = lv.getAdapter().getView(0, null, lv);
			ViewGroup items = (ViewGroup) row.findViewById(R.id.ll_content_list);
			assertEquals(4, items.getChildCount());
			assertTrue(shows(items.getChildAt(0), name + "："));
			assertEquals(did * 10 + 2, tap(a, items.getChildAt(1).findViewById(R.id.ll_content), ContentActivity.class).getIntExtra("id", 0));
			assertEquals(10000 + did, tap(a, row.findViewById(R.id.iv_avatar), PersonalCenterActivity.class).getIntExtra("uid", 0));
			assertEquals(10000 + did, tap(a, items.getChildAt(2).findViewById(R.id.tv_name), PersonalCenterActivity.class).getIntExtra("uid", 0));
			assertTrue(shows(items.getChildAt(3), "更多文章>>"));
			Intent experts = tap(a, items.getChildAt(3), ArticleListActivity.class);

			// the expert's articles, paged
			Activity list = Robolectric.buildActivity(ArticleListActivity.class, experts).setup().get();
			ListView lvArticles = loaded(list, R.id.lv_article);
			assertEquals(name, ((TextView) list.findViewById(R.id.tv_title)).getText().toString());
			assertEquals(articles, lvArticles.getAdapter().getCount());
			assertEquals(did * 10 + articles, tapRow(list, lvArticles, articles - 1, ContentActivity.class).getIntExtra("id", 0));
			assertEquals(10000 + did, tap(list, list.findViewById(R.id.iv_avatar), PersonalCenterActivity.class).getIntExtra("uid", 0));

			// with ten or more agencies the footer opens the full list, ten a page; its "more" appends the rest
			View footer = lv.getAdapter().getView(agencies, null, lv);
			Intent all = tap(a, footer.findViewById(R.id.tv_more), AgencyListActivity.class);
			assertEquals(cid, all.getIntExtra("cid", 0));
			Activity agencyList = Robolectric.buildActivity(AgencyListActivity.class, all).setup().get();
			ListView lvAll = loaded(agencyList, R.id.lv_article);
			assertEquals(10 + 1, lvAll.getAdapter().getCount());
			assertTrue(shows(lvAll.getAdapter().getView(0, null, lvAll), name));
			lvAll.getAdapter().getView(10, null, lvAll).findViewById(R.id.tv_more).performClick();
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			assertEquals(agencies + 1, lvAll.getAdapter().getCount());
			assertTrue(shows(lvAll.getAdapter().getView(0, null, lvAll), name));
			assertEquals(did * 10 + 1, tapRow(agencyList, lvAll, 0, ContentActivity.class).getIntExtra("id", 0));
		}
	}

	@Test
	public void anAgencyWithoutArticlesOpensNoProfile() throws Exception {
		// 专家看市's eleventh expert has an avatar and no articles yet
		Activity a = SectionsTest.openFromMenu(6);
		ListView lv = loaded(a, R.id.lv_content);
		View row = lv.getAdapter().getView(10, null, lv);
		assertEquals(0, ((ViewGroup) row.findViewById(R.id.ll_content_list)).getChildCount());
		row.findViewById(R.id.iv_avatar).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void anExpertsArticlesPagePastTen() throws Exception {
		// 交易感想's tenth agency, 晚间复盘, has twelve articles: ten, then the footer appends the rest
		Activity a = SectionsTest.openFromMenu(9);
		ListView lv = loaded(a, R.id.lv_content);
		ViewGroup items = (ViewGroup) lv.getAdapter().getView(9, null, lv).findViewById(R.id.ll_content_list);
		Activity list = Robolectric.buildActivity(ArticleListActivity.class, tap(a, items.getChildAt(3), ArticleListActivity.class)).setup().get();
		final ListView lvArticles = loaded(list, R.id.lv_article);
		assertEquals(10 + 1, lvArticles.getAdapter().getCount());
		lvArticles.getAdapter().getView(10, null, lvArticles).findViewById(R.id.tv_more).performClick();
		waitFor(() -> lvArticles.getAdapter().getCount() == 12 + 1);
		assertEquals("复盘让我少犯错", ((TextView) lvArticles.getAdapter().getView(11, null, lvArticles).findViewById(R.id.tv_title)).getText().toString());
		assertEquals(32112, tapRow(list, lvArticles, 11, ContentActivity.class).getIntExtra("id", 0));
	}
}
