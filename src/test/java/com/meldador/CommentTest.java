/*
 * Opens CommentActivity for an article id and checks paging and sending. The list's adapter counts
 * footers too, so rows subtracts them, and moreRows scans the positions after the rows for the
 * "更多评论" footer. more taps that footer, which sits right after the last row.
 */
package com.meldador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldador.acticity.CommentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The comments of an article, paged with "更多评论", and sending one. */
public class CommentTest extends ServerTestBase {

	private static CommentActivity open(int aid) throws Exception {
		final CommentActivity comments = Robolectric.buildActivity(CommentActivity.class,
				new Intent().putExtra("aid", aid)).setup().get();
		// The adapter is set only once the first page has arrived.
		waitFor(() -> list(comments).getAdapter() != null);
		return comments;
	}

	private static ListView list(CommentActivity a) {
		return (ListView) a.findViewById(R.id.lv_send_contnet);
	}

	private static int rows(CommentActivity a) {
		ListView lv = list(a);
		// With 10 comments and one footer, the adapter counts 11 and this returns 10.
		return lv.getAdapter().getCount() - lv.getFooterViewsCount();
	}

	/** Name and text of row i. */
	private static String row(CommentActivity a, int i) {
		View v = list(a).getAdapter().getView(i, null, list(a));
		return ((TextView) v.findViewById(R.id.tv_comment_name)).getText() + " "
				+ ((TextView) v.findViewById(R.id.tv_comment_content)).getText();
	}

	/** The "更多评论" footers the list carries. */
	private static int moreRows(CommentActivity a) {
		int n = 0;
		// A result of 0 means the list offers no further page.
		for (int i = rows(a); i < list(a).getAdapter().getCount(); i++) {
			n += shows(list(a).getAdapter().getView(i, null, list(a)), "更多评论") ? 1 : 0;
		}
		return n;
	}

	/** Taps "更多评论", the footer after the rows. */
	private static void more(CommentActivity a) {
		list(a).getAdapter().getView(rows(a), null, list(a)).findViewById(R.id.tv_more).performClick();
	}

	@Test
	public void commentsPageAndASentOneShows() throws Exception {
		final CommentActivity comments = open(12011);
		assertEquals(10, rows(comments));
		assertEquals("zhangsan 分析得很到位", row(comments, 0));
		assertEquals(1, moreRows(comments));
		// 22 comments: a full second page keeps "更多评论", the short third one ends the list
		more(comments);
		// The article has 22 comments in pages of ten. The second page brings the total to 20 rows
		// and the footer stays; the third page holds only 2, fewer than ten, so the footer goes.
		waitFor(() -> rows(comments) == 20);
		assertEquals("lisi 顶", row(comments, 11));
		assertEquals(1, moreRows(comments));
		more(comments);
		waitFor(() -> rows(comments) == 22);
		assertEquals("lisi 最后一条", row(comments, 21));
		assertEquals(0, moreRows(comments));

		logIn("lisi", "654321");
		((EditText) comments.findViewById(R.id.et_sned)).setText("观点很清楚");
		comments.findViewById(R.id.btn_send).performClick();
		// After sending, the list reloads from the first page: ten rows again, the new comment on
		// top and the footer back.
		waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()) && rows(comments) == 10);
		assertEquals("lisi 观点很清楚", row(comments, 0));
		assertEquals(1, moreRows(comments));
	}

	@Test
	public void reloadAfterSendingKeepsOneMoreRow() throws Exception {
		final CommentActivity comments = open(12011);
		logIn("zhangsan", "123456");
		((EditText) comments.findViewById(R.id.et_sned)).setText("再看看");
		comments.findViewById(R.id.btn_send).performClick();
		waitFor(() -> rows(comments) == 10 && row(comments, 0).equals("zhangsan 再看看"));
		assertEquals(1, moreRows(comments));
	}

	@Test
	public void aCommentWithoutAvatarShowsNone() throws Exception {
		final CommentActivity comments = open(12012);
		final View first = list(comments).getAdapter().getView(0, null, list(comments));
		// The first row's avatar loads asynchronously, so the test waits until it is drawn before
		// reusing that view.
		waitFor(() -> ((ImageView) first.findViewById(R.id.iv_comment_avatar)).getDrawable() != null);
		// zhaoliu's comment drawn in the view of lisi's
		View second = list(comments).getAdapter().getView(1, first, list(comments));
		// Passing the first row's view as convertView recycles it. The second comment has no
		// avatar, so the picture left from the first row must be cleared rather than kept.
		assertEquals("等数据出来再说", ((TextView) second.findViewById(R.id.tv_comment_content)).getText().toString());
		assertNull(((ImageView) second.findViewById(R.id.iv_comment_avatar)).getDrawable());
	}
}
