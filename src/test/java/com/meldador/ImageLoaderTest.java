/*
 * Drives AsyncImageLoader's three entry points and the home banner against the server that
 * ServerTestBase provides. Loading happens off the main thread, so results are awaited with
 * waitFor. img builds an image URL under the server's /img/ path, and width reads a
 * BitmapDrawable's pixel width. A width of 64 is what each served image is expected to have.
 */
package com.meldador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.meldador.acticity.MainActivity;
import com.meldador.datacenter.HttpManager;
import com.meldador.tools.AsyncImageLoader;
import com.meldador.widget.ad.ViewFlow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** AsyncImageLoader (through ImageUtil) puts a remote image into a view; the home banner shows each ad. */
public class ImageLoaderTest extends ServerTestBase {
	private static String img(String name) {
		return HttpManager.SERVER_URL + "/img/" + name + ".png";
	}

	private static int width(Drawable drawable) {
		// A drawable that is not a BitmapDrawable throws ClassCastException here, which fails the
		// test.
		return ((BitmapDrawable) drawable).getBitmap().getWidth();
	}

	@Test
	public void loadersPutTheImageIntoTheView() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final ImageView image = new ImageView(activity), portrait = new ImageView(activity), background = new ImageView(activity);
		AsyncImageLoader.getImageLoader().loadImage(image, img("a1"));
		AsyncImageLoader.getImageLoader().loadPortrait(activity, portrait, img("u1"));
		// loadBackground fills the view's background, not its image; the check further down
		// asserts the image stays null.
		AsyncImageLoader.getImageLoader().loadBackground(background, img("u2"));
		// Waits until all three views hold something, because the loads can finish in any order.
		waitFor(() -> image.getDrawable() != null && portrait.getDrawable() != null && background.getBackground() != null);
		assertEquals(64, width(image.getDrawable()));
		assertEquals(64, width(portrait.getDrawable()));
		assertEquals(64, width(background.getBackground()));
		assertNull(background.getDrawable());
	}

	@Test
	public void badUrlLeavesTheViewAsItWas() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageView image = new ImageView(activity), portrait = new ImageView(activity), background = new ImageView(activity);
		// One shared placeholder instance lets assertSame detect any replacement, even with an
		// equal drawable.
		Drawable placeholder = new ColorDrawable(0xff808080);
		image.setImageDrawable(placeholder);
		portrait.setImageDrawable(placeholder);
		background.setBackground(placeholder);
		// Three kinds of failing URL are tried: a path the server lacks, an empty string, and a
		// URL with no scheme.
		AsyncImageLoader.getImageLoader().loadImage(image, HttpManager.SERVER_URL + "/nothing/a1.png");
		AsyncImageLoader.getImageLoader().loadPortrait(activity, portrait, "");
		AsyncImageLoader.getImageLoader().loadBackground(background, "no-scheme/u2.png");
		// Runs the main looper 25 times with 20 ms pauses, about half a second, so any late result
		// could post back before the views are checked.
		for (int i = 0; i < 25; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertSame(placeholder, image.getDrawable());
		assertSame(placeholder, portrait.getDrawable());
		assertSame(placeholder, background.getBackground());
	}

	@Test
	public void homeBannerShowsEachAdAndReportsTheTappedOne() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewFlow banner = (ViewFlow) main.findViewById(R.id.viewflow);
		// The banner has no pages until the ads arrive.
		waitFor(() -> banner.getChildCount() > 0);
		// With i % 3 + 1 the fourth selection wraps to the first ad: positions 0, 1, 2, 3 expect
		// adv/1, 2, 3, 1.
		for (int i = 0; i < 4; i++) {
			banner.setSelection(i);
			// The test takes the first imgView found in the banner as the shown page's image.
			final ImageView page = (ImageView) banner.findViewById(R.id.imgView);
			waitFor(() -> page.getBackground() instanceof BitmapDrawable);
			assertEquals(64, width(page.getBackground()));
			banner.getChildAt(0).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass reads only its
			// own click.
			assertEquals("http://www.example.com/adv/" + (i % 3 + 1), shadowOf(main).getNextStartedActivity().getDataString());
		}
	}
}
