/*
 * Checks two things under Robolectric. The first is that the navigation gallery adapter turns each
 * classification into one TextView cell showing its name, with its up picture placed above the
 * text. The second is that the date helpers turn a seconds-since-epoch string into fixed patterns
 * and into relative "ago" phrases. Every date case goes through sec, which reduces a Calendar to
 * that seconds string. The relative cases build times from the current clock, so they depend on
 * when the test runs.
 */
package com.meldador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.Gallery;
import android.widget.TextView;

import com.meldador.mode.Classification;
import com.meldador.tools.DateUtils;
import com.meldador.widget.navigation.GalleryAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.Robolectric;

/** GalleryAdapter's cells and DateUtils' formats. */
public class GalleryDateTest extends ServerTestBase {
	@Test
	public void galleryGivesOneIconOverTextCellPerClassification() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<Classification> list = new ArrayList<Classification>();
		list.add(new Classification(12, "交易日历", R.drawable.btn_jyrl, R.drawable.btn_jyrl_active));
		list.add(new Classification(14, "兴证快报", R.drawable.btn_xyzb, R.drawable.btn_xyzb_active));
		GalleryAdapter adapter = new GalleryAdapter(activity, list);
		assertEquals(2, adapter.getCount());
		for (int i = 0; i < 2; i++) {
			// A null convertView makes the adapter build a fresh cell for each position, and a new
			// Gallery serves as its parent.
			TextView cell = (TextView) adapter.getView(i, null, new Gallery(activity));
			assertEquals(list.get(i).getName(), cell.getText().toString());
			// Compound drawables come back as left, top, right, bottom. Index 1 is the icon above
			// the text, while 0 and 3 (left and bottom) must stay empty.
			Drawable[] icons = cell.getCompoundDrawables();
			// The shadow reports the resource the drawable was made from, so only the up picture
			// passes, not the active one.
			assertEquals(list.get(i).getUpPic_id(), shadowOf(icons[1]).getCreatedFromResId());
			assertNull(icons[0]);
			assertNull(icons[3]);
		}
	}

	@Test
	public void formatsSecondsAsItsPatterns() {
		// Calendar months are zero-based, so the MAY constant is used instead of 5. The expected
		// strings below repeat this calendar's wall-clock fields.
		String sec = sec(new GregorianCalendar(2014, Calendar.MAY, 3, 16, 5, 9));
		// Three patterns are checked: full date and time, month-day with hour:minute, and date
		// only.
		assertEquals("2014-05-03 16:05:09", DateUtils.getFormateData(sec));
		assertEquals("05-03 16:05", DateUtils.getTimeMsg(sec));
		assertEquals("2014-05-03", DateUtils.getFormatTime(sec));
	}

	/** Each case is built inside today's month / hour, so it is skipped where none exists (the 1st, hh:00). */
	@Test
	public void pastTimesSayHowLongAgo() throws Exception {
		Calendar now = Calendar.getInstance();
		// At second 58 or 59 the minute may turn over before getSubTimeBySec runs, which would
		// make the "minutes ago" count one off. Sleeping 2.5 s moves safely into the next minute.
		if (now.get(Calendar.SECOND) >= 58) {
			// keep clear of a minute turning over between here and the call
			Thread.sleep(2500);
			now = Calendar.getInstance();
		}
		Calendar c = (Calendar) now.clone();
		// A time a year back falls outside every relative phrase and is expected as a plain date.
		// For example, now 2024-03-05 gives "2023-03-05".
		c.add(Calendar.YEAR, -1);
		assertEquals(String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)),
				DateUtils.getSubTimeBySec(sec(c)));
		int day = now.get(Calendar.DAY_OF_MONTH), hour = now.get(Calendar.HOUR_OF_DAY), minute = now.get(Calendar.MINUTE);
		if (day > 1) {
			c = (Calendar) now.clone();
			// Only the day changes, keeping hour and minute, so the gap is exactly day-1 days. On
			// the 10th the expected text is "9天前".
			c.set(Calendar.DAY_OF_MONTH, 1);
			assertEquals((day - 1) + "天前", DateUtils.getSubTimeBySec(sec(c)));
		}
		if (hour > 0) {
			// twelve hours back in the afternoon: an earlier hour of today shows its clock time
			c = (Calendar) now.clone();
			// From 15:40 this goes back to 03:00 and expects "03:00". Before noon it goes back to
			// 00:00, so 09:40 expects "00:00".
			c.set(Calendar.HOUR_OF_DAY, hour >= 12 ? hour - 12 : 0);
			c.set(Calendar.MINUTE, 0);
			assertEquals(String.format("%02d:00", c.get(Calendar.HOUR_OF_DAY)), DateUtils.getSubTimeBySec(sec(c)));
		}
		if (minute > 0) {
			c = (Calendar) now.clone();
			// The time is pulled back to the start of the current hour. At 14:37 this expects
			// "37分钟前".
			c.set(Calendar.MINUTE, 0);
			assertEquals(minute + "分钟前", DateUtils.getSubTimeBySec(sec(c)));
		}
	}

	private static String sec(Calendar c) {
		// Milliseconds are divided by 1000 and the fraction is dropped, leaving whole seconds as
		// text.
		return String.valueOf(c.getTimeInMillis() / 1000);
	}
}
