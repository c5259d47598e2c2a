/*
 * Opens ContentActivity for an article id and checks what the loaded article shows and what its
 * toolbar buttons do. open waits until the body text is filled, which marks the article as loaded.
 * The tools that need a signed-in user are checked both after logIn and without it, and also on an
 * article that never loads.
 */
package com.meldador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldador.acticity.CommentActivity;
import com.meldador.acticity.ContentActivity;
import com.meldador.acticity.LoginActivity;
import com.meldador.acticity.VoteActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** An article with its tools (font size, image, comment, vote, favourite). */
public class ContentTest extends ServerTestBase {

	static ContentActivity open(int id) throws Exception {
		final ContentActivity content = Robolectric.buildActivity(ContentActivity.class,
				new Intent().putExtra("id", id)).setup().get();
		// The body stays empty until the article arrives, so a non-empty body means loading is
		// done.
		waitFor(() -> ((TextView) content.findViewById(R.id.tv_content_text)).length() > 0);
		return content;
	}

	private static String text(ContentActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Text size in sp. */
	private static float sp(ContentActivity a, int id) {
		// getTextSize is in pixels, and dividing by scaledDensity gives sp; for example, 60 px at
		// a scaled density of 2 is 30 sp.
		return ((TextView) a.findViewById(id)).getTextSize() / a.getResources().getDisplayMetrics().scaledDensity;
	}

	@Test
	public void articleShowsAndItsToolsWork() throws Exception {
		final ContentActivity content = open(14011);
		assertEquals("隔夜外盘全线收涨", text(content, R.id.tv_content_title));
		assertTrue(text(content, R.id.tv_content_time).startsWith("2024-06-"));
		assertEquals("兴证研究所", text(content, R.id.tv_content_name));
		assertEquals("1", text(content, R.id.tv_content_num));
		assertTrue(text(content, R.id.tv_content_text).startsWith("【隔夜外盘全线收涨】本文为示例内容"));

		content.findViewById(R.id.btn_text_fontsize).performClick();
		// One tap on the font-size button is followed by two choices on the latest alert dialog.
		// Item 0 gives a 30 sp title and a 20 sp body, and item 2 gives 20 and 10.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(30f, sp(content, R.id.tv_content_title), 0.01);
		assertEquals(20f, sp(content, R.id.tv_content_text), 0.01);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(20f, sp(content, R.id.tv_content_title), 0.01);
		assertEquals(10f, sp(content, R.id.tv_content_text), 0.01);

		final ImageView img = (ImageView) content.findViewById(R.id.iv_content_img);
		// The image loads asynchronously, so the tap waits until a drawable is set.
		waitFor(() -> img.getDrawable() != null);
		img.performClick();
		View big = content.findViewById(R.id.ll_content_big_img);
		assertEquals(View.VISIBLE, big.getVisibility());
		// The enlarged view shows the very drawable of the small image, and tapping it hides the
		// overlay again.
		assertEquals(img.getDrawable(), ((ImageView) content.findViewById(R.id.iv_content_big_img)).getDrawable());
		content.findViewById(R.id.iv_content_big_img).performClick();
		assertEquals(View.GONE, big.getVisibility());

		logIn("zhangsan", "123456");
		content.findViewById(R.id.btn_text_comment).performClick();
		Intent next = shadowOf(content).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(14011, next.getIntExtra("aid", 0));
		// The more button is tapped before the vote button.
		content.findViewById(R.id.btn_text_more).performClick();
		content.findViewById(R.id.btn_text_vote).performClick();
		next = shadowOf(content).getNextStartedActivity();
		assertEquals(VoteActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(14011, next.getIntExtra("aid", 0));
		// The vote screen receives both the article id and its title.
		assertEquals("隔夜外盘全线收涨", next.getStringExtra("title"));
		content.findViewById(R.id.btn_text_favorite).performClick();
		waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		content.findViewById(R.id.btn_text_favorite).performClick();
		// A second favourite of the same article gets a different toast rather than a second
		// success.
		waitFor(() -> "已经收藏过了".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void toolsAskForLoginWhenLoggedOut() throws Exception {
		ContentActivity content = open(12011);
		for (int id : new int[] { R.id.btn_text_comment, R.id.btn_text_vote, R.id.btn_text_favorite }) {
			content.findViewById(id).performClick();
			// When signed out, each of the three tools starts LoginActivity instead.
			assertEquals(LoginActivity.class, nextStarted(content));
		}
	}

	@Test
	public void commentAndVoteOpenWhenTheArticleDidNotLoad() throws Exception {
		logIn("zhangsan", "123456");
		ContentActivity content = Robolectric.buildActivity(ContentActivity.class,
				new Intent().putExtra("id", 12016)).setup().get();
		// Article 12016 does not load, so the test waits only for the progress dialog to close and
		// never for the body text.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		content.findViewById(R.id.btn_text_comment).performClick();
		Intent next = shadowOf(content).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), next.getComponent().getClassName());
		// Comment and vote still open, taking the id from the screen's intent rather than from a
		// loaded article.
		assertEquals(12016, next.getIntExtra("aid", 0));
		content.findViewById(R.id.btn_text_vote).performClick();
		next = shadowOf(content).getNextStartedActivity();
		assertEquals(VoteActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(12016, next.getIntExtra("aid", 0));
	}
}
