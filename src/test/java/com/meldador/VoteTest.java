package com.meldador;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.meldador.acticity.VoteActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The vote counts of an article, one vote per user. */
public class VoteTest extends ServerTestBase {

	private static String counts(VoteActivity a) {
		return ((TextView) a.findViewById(R.id.tv_good_num)).getText() + " " + ((TextView) a.findViewById(R.id.tv_common_num)).getText()
				+ " " + ((TextView) a.findViewById(R.id.tv_bad_num)).getText();
	}

	@Test
	public void aVoteCountsOnceAndASecondIsRefused() throws Exception {
		logIn("lisi", "654321");
		final VoteActivity vote = Robolectric.buildActivity(VoteActivity.class,
				new Intent().putExtra("aid", 12011).putExtra("title", "周一：央行公开市场操作到期")).setup().get();
		waitFor(() -> counts(vote).equals("很好(5) 中等(2) 差(1)"));
		assertEquals("周一：央行公开市场操作到期", ((TextView) vote.findViewById(R.id.tv_content_title)).getText().toString());

		vote.findViewById(R.id.btn_common_vote).performClick();
		waitFor(() -> "投票成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("很好(5) 中等(3) 差(1)", counts(vote));

		vote.findViewById(R.id.btn_bad_vote).performClick();
		waitFor(() -> "已投票".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("很好(5) 中等(3) 差(1)", counts(vote));

		final VoteActivity again = Robolectric.buildActivity(VoteActivity.class, new Intent().putExtra("aid", 12011)).setup().get();
		waitFor(() -> counts(again).equals("很好(5) 中等(3) 差(1)"));
	}
}
