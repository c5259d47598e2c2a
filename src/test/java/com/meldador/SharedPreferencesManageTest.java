package com.meldador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meldador.weibo.SharedPreferencesManage;
import com.tencent.weibo.oauthv1.OAuthV1;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Values and the OAuth token are kept in, and cleared from, the one preferences file. */
public class SharedPreferencesManageTest extends ServerTestBase {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void valuesRoundTripAndMissingKeysReadEmpty() {
		SharedPreferencesManage.setData(context, SharedPreferencesManage.USER_NAME, "zhangsan");
		SharedPreferencesManage.setData(context, SharedPreferencesManage.IS_LOGIN, true);
		SharedPreferencesManage.setData(context, SharedPreferencesManage.QQ_AUTHORIZED_TIME, 1400000000123L);
		assertEquals("zhangsan", SharedPreferencesManage.getDataString(context, SharedPreferencesManage.USER_NAME));
		assertTrue(SharedPreferencesManage.getDataBoolean(context, SharedPreferencesManage.IS_LOGIN));
		assertEquals(1400000000123L, SharedPreferencesManage.getDataLong(context, SharedPreferencesManage.QQ_AUTHORIZED_TIME));

		assertEquals("", SharedPreferencesManage.getDataString(context, SharedPreferencesManage.USER_PASSWORD));
		assertFalse(SharedPreferencesManage.getDataBoolean(context, SharedPreferencesManage.FIRST_TURN));
		assertEquals(0, SharedPreferencesManage.getDataLong(context, SharedPreferencesManage.SINA_AUTHORIZED_TIME));
	}

	@Test
	public void accessTokenRoundTripsAndClearEmptiesTheFile() {
		OAuthV1 kept = new OAuthV1();
		kept.setOauthCallback("null");
		kept.setOauthConsumerKey("key");
		kept.setOauthConsumerSecret("secret");
		kept.setOauthSignatureMethod("HMAC-SHA1");
		kept.setOauthToken("token");
		kept.setOauthTimestamp("1400000000");
		kept.setOauthNonce("nonce");
		kept.setOauthTokenSecret("token-secret");
		kept.setOauthVerifier("verifier");
		SharedPreferencesManage.keepAccessToken(context, kept);
		SharedPreferencesManage.setData(context, SharedPreferencesManage.IS_LOGIN, true);

		OAuthV1 read = SharedPreferencesManage.readAccessToken(context);
		assertEquals("null|key|secret|HMAC-SHA1|token|1400000000|nonce|token-secret|verifier", fields(read));
		assertEquals("token", SharedPreferencesManage.getDataString(context, SharedPreferencesManage.QQ_OAUTH_TOKEN));

		SharedPreferencesManage.clear(context);
		assertEquals("||||||||", fields(SharedPreferencesManage.readAccessToken(context)));
		assertFalse(SharedPreferencesManage.getDataBoolean(context, SharedPreferencesManage.IS_LOGIN));
		assertTrue(context.getSharedPreferences("com_qq_weibo_sdk_android", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	private static String fields(OAuthV1 o) {
		return o.getOauthCallback() + "|" + o.getOauthConsumerKey() + "|" + o.getOauthConsumerSecret() + "|"
				+ o.getOauthSignatureMethod() + "|" + o.getOauthToken() + "|" + o.getOauthTimestamp() + "|"
				+ o.getOauthNonce() + "|" + o.getOauthTokenSecret() + "|" + o.getOauthVerifier();
	}
}
