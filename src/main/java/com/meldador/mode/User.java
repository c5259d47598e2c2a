/*
 * Mutable user record with getters and setters for nickname, id, image url, access token, sex,
 * phone and an in-memory bitmap. Each string field starts empty and each int starts at zero, so a
 * fresh object yields no null strings before a setter runs.
 */
package com.meldador.mode;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * The user record is serializable, so it can be passed between components; the avatar bitmap is
 * not carried.
 */
public class User implements Serializable
{

	/**
	 * Fixed serial version id keeps stored or passed User data readable while the class changes
	 * only in compatible ways.
	 */
	private static final long	serialVersionUID	= 4090117665308611209L;
	private String				nikeName			= "";
	private int					uid					= 0;
	private String				uImgUrl				= "";
	/**
	 * After deserialization this field is null, so a caller that needs the bitmap must set it
	 * again.
	 */
	private transient Bitmap	mBitmap				= null;
	private String				access_token		= "";
	private int					sex					= 0;
	private String				phone				= "";

	public String getNikeName()
	{
		return nikeName;
	}

	public void setNikeName(String nikeName)
	{
		this.nikeName = nikeName;
	}

	public int getUid()
	{
		return uid;
	}

	public void setUid(int uid)
	{
		this.uid = uid;
	}

	public String getuImgUrl()
	{
		return uImgUrl;
	}

	public void setuImgUrl(String uImgUrl)
	{
		this.uImgUrl = uImgUrl;
	}

	public Bitmap getmBitmap()
	{
		return mBitmap;
	}

	public void setmBitmap(Bitmap mBitmap)
	{
		this.mBitmap = mBitmap;
	}

	public String getAccess_token()
	{
		return access_token;
	}

	public void setAccess_token(String access_token)
	{
		this.access_token = access_token;
	}

	public int getSex()
	{
		return sex;
	}

	public void setSex(int sex)
	{
		this.sex = sex;
	}

	public String getPhone()
	{
		return phone;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}
}
