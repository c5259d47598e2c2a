package com.meldador.mode;

import android.content.Intent;

/**
 * One entry of the side menu: its title, its icon and the screen it opens.
 */
public class MainLogo
{
	private String	name	= "";
	private int		img_id	= 0;
	private Intent	mIntent	= null;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getImg_id()
	{
		return img_id;
	}

	public void setImg_id(int img_id)
	{
		this.img_id = img_id;
	}

	public Intent getmIntent()
	{
		return mIntent;
	}

	public void setmIntent(Intent mIntent)
	{
		this.mIntent = mIntent;
	}
}
