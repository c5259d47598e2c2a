package com.meldador.mode;

import android.graphics.Bitmap;

/**
 * One banner ad: its picture address, the link a tap opens, and the picture once it is decoded.
 */
public class Adv
{
	private String	pic_name	= "";
	private String	adv_link	= "";
	/**
	 * Stays null until the picture is downloaded; the banner then loads it by pic_name itself.
	 */
	private Bitmap	mBitmap		= null;

	public String getPic_name()
	{
		return pic_name;
	}

	public void setPic_name(String pic_name)
	{
		this.pic_name = pic_name;
	}

	public String getAdv_link()
	{
		return adv_link;
	}

	public void setAdv_link(String adv_link)
	{
		this.adv_link = adv_link;
	}

	public Bitmap getmBitmap()
	{
		return mBitmap;
	}

	public void setmBitmap(Bitmap mBitmap)
	{
		this.mBitmap = mBitmap;
	}
}
