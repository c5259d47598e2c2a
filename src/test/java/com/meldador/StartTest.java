package com.meldador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.meldador.acticity.LoadActivity;
import com.meldador.acticity.MainActivity;
import com.meldador.mode.MainLogo;
import com.meldador.widget.ad.ViewFlow;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The launcher's splash hands over to the home screen; the README's start command prints that screen. */
public class StartTest extends ServerTestBase {
	@Test
	public void splashOpensHomeScreen() throws Exception {
		LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(null, shadowOf(load).getNextStartedActivity());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent next = shadowOf(load).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(load.isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		final ViewFlow banner = (ViewFlow) main.findViewById(R.id.viewflow);
		waitFor(() -> banner.getChildCount() > 0);
		System.out.println("== " + main.getString(R.string.main_title) + " (" + ((Button) main.findViewById(R.id.btn_classify)).getText() + ")");
		ListView menu = (ListView) main.findViewById(R.id.lv_logo);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			System.out.println("menu " + (i + 1) + ": " + ((MainLogo) menu.getAdapter().getItem(i)).getName());
		}
		// The banner wraps round: print the ads until the first one comes back.
		String first = null;
		for (int i = 0; ; i++) {
			banner.setSelection(i);
			banner.getChildAt(0).performClick();
			String link = shadowOf(main).getNextStartedActivity().getDataString();
			if (link.equals(first)) {
				break;
			}
			if (first == null) {
				first = link;
			}
			System.out.println("ad " + (i + 1) + ": " + link);
		}
		System.out.println("footer: " + ((Button) main.findViewById(R.id.btn_foot_personal)).getText() + " | " + ((Button) main.findViewById(R.id.btn_foot_more)).getText());
	}

	@Test
	public void splashLeftEarlyOpensNothing() throws Exception {
		ActivityController<LoadActivity> load = Robolectric.buildActivity(LoadActivity.class).setup();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		load.pause().stop().destroy();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(null, shadowOf(load.get()).getNextStartedActivity());
	}
}
