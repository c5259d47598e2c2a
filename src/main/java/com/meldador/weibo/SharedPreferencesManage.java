/*
 * Static helpers read and write single values in one named SharedPreferences file, opened in
 * multi-process mode, under the string keys declared here. Each setter opens its own editor and
 * commits at once, and each getter falls back to a fixed default ("" for strings, false, 0) when
 * the key is absent. keepAccessToken writes nine OAuthV1 fields in one commit, and readAccessToken
 * rebuilds a fresh OAuthV1 from the same keys, so the two methods must keep their key lists
 * identical. clear empties the whole file, not just the token.
 */
package com.meldador.weibo;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.weibo.oauthv1.OAuthV1;

/**
 * 数据存取
 */
public class SharedPreferencesManage {

	private final static String PREFERENCES_NAME = "com_qq_weibo_sdk_android";

	public final static String IS_SINA_OAUTH = "sina_oauth";

	public final static String IS_QQ_OAUTH = "qq_oauth";

	public final static String IS_LOGIN = "is_loGIN";

	public final static String FIRST_TURN = "firstrun";

	public final static String GUIDE_1 = "guide_1";

	public final static String GUIDE_2 = "guide_2";

	public final static String GUIDE_3 = "guide_3";

	public final static String TAOBAO_NAME = "taobao_name";

	public final static String IS_TAOBAO_OAUTH = "taobao_oauth";

	/**
	 * QQ微博账号相关常量
	 */
	public final static String QQ_USER_NAME = "qq_name";

	/**
	 * The Sina, QQ and general keys all share this one file, so each key string must stay unique
	 * across the whole class or two features will overwrite each other's value.
	 */
	public final static String USER_NAME = "name";

	public final static String USER_PASSWORD = "password";
	
	public static final String OAUTH_CALL_BACK = "oauthCallback";
	
	public static final String QQ_OAUTH_TOKEN = "oauthToken";
	
	public static final String QQ_OAUTH_TOKEN_SECRET = "oauthTokenSecret";

	public final static String QQ_AUTHORIZED_TIME = "qq_time";

	public final static String QQ_IS_AUTHORIZED = "qq_is_authorized";

	/**
	 * The overloads differ only in value type; reading a key back with a getter of another type
	 * than the one that wrote it makes SharedPreferences throw ClassCastException.
	 */
	public static void setData(Context _context, String data, String value) {
		SharedPreferences pref = _context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(data, value);
		// commit writes synchronously before returning, so a read right after this call sees the
		// new value.
		editor.commit();
	}

	public static void setData(Context _context, String data, boolean value) {
		SharedPreferences pref = _context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(data, value);
		editor.commit();
	}

	public static String getDataString(Context _context, String data) {
		SharedPreferences pref = _context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
		// An absent key and a stored empty string both come back as "", so callers cannot tell
		// "never set" from "set to empty".
		return pref.getString(data, "");
	}

	public static boolean getDataBoolean(Context _context, String data) {
		SharedPreferences pref = _context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
		// Returns false for a missing key, so a flag that was never written reads the same as one
		// explicitly set to false.
		return pref.getBoolean(data, false);
	}

	public static void setData(Context _context, String data, long value) {
		SharedPreferences pref = _context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong(data, value);
		editor.commit();
	}

	public static long getDataLong(Context _context, String data) {
		SharedPreferences pref = _context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
		// 0 is returned both for a missing key and for a stored 0.
		return pref.getLong(data, 0);
	}

	/* 新浪微博OAuth 存取参数信息所用变量 */
	public static final String SINA_EXPIRRES_IN = "expires_in";

	public static final String SINA_ACCESS_TOKEN = "access_token";

	public static final String SINA_USER_ID = "sina_user_id";

	public static final String SINA_USER_NAME = "sina_weibo_name";

	public static final String SINA_AUTHORIZED_TIME = "sina_time";

	public static final String SINA_IS_AUTHORIZED = "sina_is_authorized";

	/**
	 * 保存OAuth授权的Token数据
	 * 
	 * @param context
	 */
	public static void keepAccessToken(Context context, OAuthV1 oAuth) {
		// All nine puts go through one editor, so readers see either the old set or the complete
		// new set once commit runs. Passing null to putString removes that key, and
		// readAccessToken then reads it back as "".
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(OAUTH_CALL_BACK, oAuth.getOauthCallback());
		// These literal key strings are repeated in readAccessToken; renaming one here without
		// renaming it there makes that field read back as "".
		editor.putString("oauthConsumerKey", oAuth.getOauthConsumerKey());
		editor.putString("oauthConsumerSecret", oAuth.getOauthConsumerSecret());
		editor.putString("oauthSignatureMethod", oAuth.getOauthSignatureMethod());
		editor.putString(QQ_OAUTH_TOKEN, oAuth.getOauthToken());
		editor.putString("oauthTimestamp", oAuth.getOauthTimestamp());
		editor.putString("oauthNonce", oAuth.getOauthNonce());
		editor.putString(QQ_OAUTH_TOKEN_SECRET, oAuth.getOauthTokenSecret());
		editor.putString("oauthVerifier", oAuth.getOauthVerifier());
		editor.commit();
	}

    /**
     * 清空授权数据
     * @param context 上下文
     */
    public static void clear(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = pref.edit();
        // Editor.clear removes every key in the file, including login, guide, Sina and QQ entries,
        // not only the OAuth fields written by keepAccessToken.
        editor.clear();
        editor.commit();
    }
	
	/**
	 * 读取OAuth 授权的Token数据
	 * 
	 * @param context
	 * @return
	 */
	public static OAuthV1 readAccessToken(Context context) {
		// A new object is built on each call. Any field missing from the file comes back as ""
		// rather than null, so right after clear() every field of the returned OAuthV1 is "".
		OAuthV1 oAuth = new OAuthV1();
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
		oAuth.setOauthCallback(pref.getString(OAUTH_CALL_BACK, ""));
		oAuth.setOauthConsumerKey(pref.getString("oauthConsumerKey", ""));
		oAuth.setOauthConsumerSecret(pref.getString("oauthConsumerSecret", ""));
		oAuth.setOauthSignatureMethod(pref.getString("oauthSignatureMethod", ""));
		oAuth.setOauthToken(pref.getString(QQ_OAUTH_TOKEN, ""));
		oAuth.setOauthTimestamp(pref.getString("oauthTimestamp", ""));
		oAuth.setOauthNonce(pref.getString("oauthNonce", ""));
		oAuth.setOauthTokenSecret(pref.getString(QQ_OAUTH_TOKEN_SECRET, ""));
		oAuth.setOauthVerifier(pref.getString("oauthVerifier", ""));
		return oAuth;
	}
	
}
