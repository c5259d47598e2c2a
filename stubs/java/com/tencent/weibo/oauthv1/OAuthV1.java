/*
 * Stand-in for the sign-in SDK's OAuth v1 token holder, which cannot be had here: only the fields
 * SharedPreferencesManage keeps and reads, as plain values.
 */
package com.tencent.weibo.oauthv1;

public class OAuthV1
{
	private String	oauthCallback = "";
	private String	oauthConsumerKey = "";
	private String	oauthConsumerSecret = "";
	private String	oauthSignatureMethod = "";
	private String	oauthToken = "";
	private String	oauthTimestamp = "";
	private String	oauthNonce = "";
	private String	oauthTokenSecret = "";
	private String	oauthVerifier = "";

	public String getOauthCallback()
	{
		return oauthCallback;
	}

	public void setOauthCallback(String oauthCallback)
	{
		this.oauthCallback = oauthCallback;
	}

	public String getOauthConsumerKey()
	{
		return oauthConsumerKey;
	}

	public void setOauthConsumerKey(String oauthConsumerKey)
	{
		this.oauthConsumerKey = oauthConsumerKey;
	}

	public String getOauthConsumerSecret()
	{
		return oauthConsumerSecret;
	}

	public void setOauthConsumerSecret(String oauthConsumerSecret)
	{
		this.oauthConsumerSecret = oauthConsumerSecret;
	}

	public String getOauthSignatureMethod()
	{
		return oauthSignatureMethod;
	}

	public void setOauthSignatureMethod(String oauthSignatureMethod)
	{
		this.oauthSignatureMethod = oauthSignatureMethod;
	}

	public String getOauthToken()
	{
		return oauthToken;
	}

	public void setOauthToken(String oauthToken)
	{
		this.oauthToken = oauthToken;
	}

	public String getOauthTimestamp()
	{
		return oauthTimestamp;
	}

	public void setOauthTimestamp(String oauthTimestamp)
	{
		this.oauthTimestamp = oauthTimestamp;
	}

	public String getOauthNonce()
	{
		return oauthNonce;
	}

	public void setOauthNonce(String oauthNonce)
	{
		this.oauthNonce = oauthNonce;
	}

	public String getOauthTokenSecret()
	{
		return oauthTokenSecret;
	}

	public void setOauthTokenSecret(String oauthTokenSecret)
	{
		this.oauthTokenSecret = oauthTokenSecret;
	}

	public String getOauthVerifier()
	{
		return oauthVerifier;
	}

	public void setOauthVerifier(String oauthVerifier)
	{
		this.oauthVerifier = oauthVerifier;
	}
}
