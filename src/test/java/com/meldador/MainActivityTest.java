/*
 * Checks the home screen's navigation in one pass, with no user logged in. The classify button
 * opens and closes the sliding menu, and each of the ten menu rows starts its section in order. A
 * tapped banner page starts an ACTION_VIEW for its ad link, and the footer's personal and more
 * buttons start their screens.
 */
package com.meldador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.meldador.acticity.AgencyActivity;
import com.meldador.acticity.CompanyNewsActivity;
import com.meldador.acticity.ExpertsSeeCityActivity;
import com.meldador.acticity.GraphicQuotesActivity;
import com.meldador.acticity.LoginActivity;
import com.meldador.acticity.LongShortReasonActivity;
import com.meldador.acticity.MainActivity;
import com.meldador.acticity.MarketDynamicsActivity;
import com.meldador.acticity.MoreActivity;
import com.meldador.acticity.PrivateHeavenEarthActivity;
import com.meldador.acticity.TradingStrategyPoolActivity;
import com.meldador.acticity.TransactionFeelingsActivity;
import com.meldador.acticity.XingYeSpecialColumnActivity;
import com.meldador.widget.ad.ViewFlow;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The home screen's side menu, ad banner and footer. */
public class MainActivityTest extends ServerTestBase {
	@Test
	public void menuOpensEachSectionAndBannerOpensAdLink() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first tap opens the menu and the second closes it.
		main.findViewById(R.id.btn_classify).performClick();
		assertTrue(main.getSlidingMenu().isMenuShowing());
		main.findViewById(R.id.btn_classify).performClick();
		assertFalse(main.getSlidingMenu().isMenuShowing());

		// The order must match the menu's rows: row i starts sections[i].
		Class<?>[] sections = { XingYeSpecialColumnActivity.class, LongShortReasonActivity.class, PrivateHeavenEarthActivity.class,
				TradingStrategyPoolActivity.class, GraphicQuotesActivity.class, AgencyActivity.class, ExpertsSeeCityActivity.class,
				MarketDynamicsActivity.class, CompanyNewsActivity.class, TransactionFeelingsActivity.class };
		ListView menu = (ListView) main.findViewById(R.id.lv_logo);
		assertEquals(10, menu.getAdapter().getCount());
		for (int i = 0; i < 10; i++) {
			// No row view is needed; position and id are both i.
			menu.performItemClick(null, i, i);
			assertEquals(sections[i], nextStarted(main));
		}

		final ViewFlow banner = (ViewFlow) main.findViewById(R.id.viewflow);
		waitFor(() -> banner.getChildCount() > 0);
		// Selection 1 is the second ad, whose link ends in adv/2.
		banner.setSelection(1);
		banner.getChildAt(0).performClick();
		Intent ad = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, ad.getAction());
		assertEquals("http://www.example.com/adv/2", ad.getDataString());

		main.findViewById(R.id.btn_foot_personal).performClick();
		// Logged out, the personal button leads to login rather than the personal centre.
		assertEquals(LoginActivity.class, nextStarted(main));
		main.findViewById(R.id.btn_foot_more).performClick();
		assertEquals(MoreActivity.class, nextStarted(main));
	}
}
