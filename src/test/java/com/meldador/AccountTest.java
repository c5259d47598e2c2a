/*
 * Drives the login, register and personal-centre screens under Robolectric against the server that
 * ServerTestBase provides. It checks toasts, stored preferences and the static MainActivity.mUser,
 * which every screen here reads and writes as the signed-in user. Checks that fail before any
 * request are asserted right after the click, while answers from the server are awaited through
 * waitFor. Register tests build a filled form with fillRegister and tick the agreement through
 * answerAgreement, which opens AgreementActivity and hands its result code back.
 */
package com.meldador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.meldador.acticity.AgreementActivity;
import com.meldador.acticity.LoginActivity;
import com.meldador.acticity.MainActivity;
import com.meldador.acticity.PersonalCenterActivity;
import com.meldador.acticity.RegisterActivity;
import com.meldador.mode.User;
import com.meldador.weibo.SharedPreferencesManage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, register (with the agreement), personal centre, and the rules they rest on. */
public class AccountTest extends ServerTestBase {

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The toast shadow is reset first so that a toast with the same text, left by an earlier step,
	 * cannot end the wait before this click's answer arrives. The comparison is written as
	 * toast.equals(...) so that a null latest toast simply keeps waiting.
	 */
	private static void toastAfter(final Activity a, int button, final String toast) throws Exception {
		ShadowToast.reset();
		a.findViewById(button).performClick();
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void loginKeepsTheUserAndOffersTheNameAgain() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The register button is checked before any credentials are typed, while RegisterActivity
		// is the only activity that has been started.
		login.findViewById(R.id.btn_register).performClick();
		assertEquals(RegisterActivity.class, nextStarted(login));
		type(login, R.id.et_account, "zhangsan");
		type(login, R.id.et_password, "123456");
		login.findViewById(R.id.btn_login).performClick();
		// A successful login finishes the screen, which is the sign that the server's answer has
		// been handled.
		waitFor(() -> login.isFinishing());
		assertEquals("zhangsan", SharedPreferencesManage.getDataString(login, "name"));
		// The preference holds an empty string for the password, so no plain password stays on the
		// device.
		assertEquals("no plain password is kept", "", SharedPreferencesManage.getDataString(login, "password"));
		// The key must be spelled exactly as here, mixed case included, or the lookup reads a
		// different preference.
		assertTrue(SharedPreferencesManage.getDataBoolean(login, "is_loGIN"));
		assertEquals(1, MainActivity.mUser.getUid());
		assertEquals("zhangsan", MainActivity.mUser.getNikeName());
		assertEquals(32, MainActivity.mUser.getAccess_token().length());
		// the next visit offers the stored name; the password is typed again
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A fresh screen fills the account field from the stored name and leaves the password
		// field blank.
		assertEquals("zhangsan", text(again, R.id.et_account));
		assertEquals("", text(again, R.id.et_password));
	}

	@Test
	public void userWithAvatarSerializes() throws Exception {
		// Passes when writeObject throws nothing, that is, when a User holding a 70 by 70 bitmap
		// can go through Java serialization.
		User user = new User();
		user.setNikeName("zhangsan");
		user.setmBitmap(Bitmap.createBitmap(70, 70, Bitmap.Config.ARGB_8888));
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(user);
	}

	@Test
	public void loginRefusesEmptyFieldsAndWrongPassword() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_account, "zhangsan");
		// A password of a single space is refused like an empty one.
		type(login, R.id.et_password, " ");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("用户名或密码不能为空", ShadowToast.getTextOfLatestToast());
		type(login, R.id.et_account, "");
		type(login, R.id.et_password, "123456");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("用户名或密码不能为空", ShadowToast.getTextOfLatestToast());
		// Both refusals are asserted right after the click and no dialog ever appeared, so these
		// checks run before any request is made.
		assertNull("no request, so no progress dialog", ShadowDialog.getLatestDialog());
		type(login, R.id.et_account, "zhangsan");
		type(login, R.id.et_password, "654321");
		// A wrong password does reach the server, so its toast is awaited; afterwards the screen
		// stays open and nothing marks the user as signed in.
		toastAfter(login, R.id.btn_login, "密码或用户名输入有误");
		assertFalse(login.isFinishing());
		assertFalse(SharedPreferencesManage.getDataBoolean(login, "is_loGIN"));
		assertEquals("", MainActivity.mUser.getAccess_token());
	}

	/** Opens the agreement through the link, answers with the button, hands the result back. */
	private static void answerAgreement(RegisterActivity reg, int button) {
		// The label of the agreement checkbox holds a ClickableSpan, and the first one found is
		// invoked directly, as a tap on the link would.
		TextView link = (TextView) reg.findViewById(R.id.tv_checkbox_text);
		((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
		Intent started = shadowOf(reg).getNextStartedActivity();
		assertEquals(AgreementActivity.class.getName(), started.getComponent().getClassName());
		// The agreement screen is built from the very intent RegisterActivity started, so any
		// extras that were set reach it.
		AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, started).setup().get();
		agreement.findViewById(button).performClick();
		assertTrue(agreement.isFinishing());
		// The result goes back with null data, so RegisterActivity has only the result code to
		// decide whether the box gets ticked.
		shadowOf(reg).receiveResult(started, shadowOf(agreement).getResultCode(), null);
	}

	/**
	 * The phone number is fixed, and aRegisteredUserLogsInWithTheirProfile later looks for it on
	 * the personal centre; sex is left at the layout's default.
	 */
	private static RegisterActivity fillRegister(String mail, String user, String pw, String ok) {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(reg, R.id.et_mail, mail);
		type(reg, R.id.et_user, user);
		type(reg, R.id.et_phone, "13900000003");
		type(reg, R.id.et_login_password, pw);
		type(reg, R.id.et_ok_password, ok);
		return reg;
	}

	@Test
	public void aRegisteredUserLogsInWithTheirProfile() throws Exception {
		RegisterActivity reg = fillRegister("wangwu@example.com", "wangwu", "abcdef", "abcdef");
		((RadioButton) reg.findViewById(R.id.rbtn_sex_w)).setChecked(true);
		answerAgreement(reg, R.id.btn_accept);
		assertTrue(((CheckBox) reg.findViewById(R.id.cb_agreement)).isChecked());
		toastAfter(reg, R.id.btn_complete, "注册成功");
		assertTrue(reg.isFinishing());
		// Registration itself fills MainActivity.mUser, so the new uid is read from it.
		int uid = MainActivity.mUser.getUid();
		// The user is replaced by a blank one so that the name and uid checked after logIn must
		// come from the server's answer and not from what registration left behind.
		MainActivity.mUser = new User();
		logIn("wangwu", "abcdef");
		assertEquals("wangwu", MainActivity.mUser.getNikeName());
		assertEquals(uid, MainActivity.mUser.getUid());
		PersonalCenterActivity pc = Robolectric.buildActivity(PersonalCenterActivity.class,
				new Intent().putExtra("uid", uid)).setup().get();
		// The profile loads asynchronously; once the phone typed at registration shows on screen,
		// the female button must be the checked one.
		waitFor(() -> shows(pc, "13900000003"));
		assertTrue(((RadioButton) pc.findViewById(R.id.rbtn_sex_w)).isChecked());
	}

	@Test
	public void registerRefusesBadFieldsAndTakenNames() throws Exception {
		// Each row holds mail, user name, password, confirmation and the expected toast. Each row
		// breaks one rule, and the last row is valid in every field but the agreement is never
		// ticked. Passwords of 5 and 17 characters are refused, while 6 characters pass.
		String[][] cases = {
				{ "wangwu@example", "wangwu", "abcdef", "abcdef", "您输入的邮箱格式不正确，请重新输入您的账户邮箱！" },
				{ "wangwu@example.com", "", "abcdef", "abcdef", "用户名不能为空，请重新输入！" },
				{ "wangwu@example.com", "wangwu", "abcde", "abcde", "您输入的密码不能少于6位或者大于16位，请重新输入！" },
				{ "wangwu@example.com", "wangwu", "abcdefghijklmnopq", "abcdefghijklmnopq", "您输入的密码不能少于6位或者大于16位，请重新输入！" },
				{ "wangwu@example.com", "wangwu", "abcdef", "abcdeg", "两次输入的密码不一致，请重新输入！" },
				{ "wangwu@example.com", "wangwu", "abcdef", "abcdef", "是否接受服务协议！" } };
		for (String[] c : cases) {
			RegisterActivity reg = fillRegister(c[0], c[1], c[2], c[3]);
			reg.findViewById(R.id.btn_complete).performClick();
			assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[4], ShadowToast.getTextOfLatestToast());
		}
		assertNull("no request, so no progress dialog", ShadowDialog.getLatestDialog());

		// The mail belongs to a seeded account, so the refusal comes from the server rather than
		// from the form.
		RegisterActivity reg = fillRegister("zhangsan@example.com", "wangwu", "abcdef", "abcdef");
		answerAgreement(reg, R.id.btn_accept);
		// Accepting, declining and then accepting again shows that the checkbox follows the latest
		// answer, in both directions.
		answerAgreement(reg, R.id.btn_no_accept);
		assertFalse(((CheckBox) reg.findViewById(R.id.cb_agreement)).isChecked());
		answerAgreement(reg, R.id.btn_accept);
		toastAfter(reg, R.id.btn_complete, "该邮箱已被注册");
		type(reg, R.id.et_mail, "wangwu@example.com");
		type(reg, R.id.et_user, "lisi");
		// With a fresh mail, the next refusal comes from the user name, which a seeded account
		// already uses.
		toastAfter(reg, R.id.btn_complete, "该用户名已被使用");
		assertFalse(reg.isFinishing());
	}

	@Test
	public void ownProfileSavesNickSexPhoneAndAvatar() throws Exception {
		// uid 1 is the user just signed in, so its profile opens editable.
		logIn("zhangsan", "123456");
		PersonalCenterActivity pc = Robolectric.buildActivity(PersonalCenterActivity.class,
				new Intent().putExtra("uid", 1)).setup().get();
		waitFor(() -> text(pc, R.id.et_phone).equals("13800000001"));
		assertEquals("zhangsan", text(pc, R.id.tv_more_name));
		assertTrue(((RadioButton) pc.findViewById(R.id.rbtn_sex_m)).isChecked());
		assertTrue(pc.findViewById(R.id.et_nick).isEnabled());

		// pick a 120x90 PNG from the gallery
		pc.findViewById(R.id.btn_upload_avatar).performClick();
		// The upload button starts a content picker. The test answers it with a generated 120 by
		// 90 PNG registered under a made-up content URI, which the screen then reads through its
		// content resolver.
		Intent pick = shadowOf(pc).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB), "png", png);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(pc.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(pc).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

		type(pc, R.id.et_nick, "张三丰");
		type(pc, R.id.et_phone, "13700000007");
		((RadioButton) pc.findViewById(R.id.rbtn_sex_w)).setChecked(true);
		toastAfter(pc, R.id.btn_more_save, "保存成功");

		// Blanking the nickname in memory means the name the second screen shows has to come back
		// from the server.
		MainActivity.mUser.setNikeName("");
		PersonalCenterActivity again = Robolectric.buildActivity(PersonalCenterActivity.class,
				new Intent().putExtra("uid", 1)).setup().get();
		waitFor(() -> text(again, R.id.tv_more_name).equals("张三丰"));
		assertEquals("13700000007", text(again, R.id.et_phone));
		assertTrue(((RadioButton) again.findViewById(R.id.rbtn_sex_w)).isChecked());
		// The avatar URL is read from MainActivity.mUser after the save; the picture it serves is
		// 70 by 70, not the 120 by 90 that was picked.
		BufferedImage avatar = ImageIO.read(new URL(MainActivity.mUser.getuImgUrl()));
		assertEquals(70, avatar.getWidth());
		assertEquals(70, avatar.getHeight());
	}

	@Test
	public void anotherUsersProfileIsReadOnly() throws Exception {
		logIn("zhangsan", "123456");
		PersonalCenterActivity pc = Robolectric.buildActivity(PersonalCenterActivity.class,
				new Intent().putExtra("uid", 2)).setup().get();
		waitFor(() -> text(pc, R.id.tv_more_name).equals("lisi"));
		assertEquals("13800000002", text(pc, R.id.et_phone));
		// Every editing control is disabled, and the upload and save buttons are GONE, so they
		// take no room in the layout.
		assertFalse(pc.findViewById(R.id.et_nick).isEnabled());
		assertFalse(pc.findViewById(R.id.et_phone).isEnabled());
		assertFalse(pc.findViewById(R.id.rbtn_sex_m).isEnabled());
		assertEquals(View.GONE, pc.findViewById(R.id.btn_upload_avatar).getVisibility());
		assertEquals(View.GONE, pc.findViewById(R.id.btn_more_save).getVisibility());
		// Viewing someone else's profile must not overwrite the signed-in user held in
		// MainActivity.mUser.
		assertEquals("the signed-in user stays", "zhangsan", MainActivity.mUser.getNikeName());
	}
}
