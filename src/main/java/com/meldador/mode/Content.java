/*
 * Holds one article's fields for the article screen as plain getters and setters; every field
 * starts at 0 or an empty string, so an unset field reads as empty, never null.
 */
package com.meldador.mode;

/**
 * One article as the article screen shows it.
 */
public class Content
{
	private int		id			= 0;
	private String	title		= "";
	/**
	 * Unix time in seconds, kept as the server's string.
	 */
	private String	time		= "";
	private String	name		= "";
	/**
	 * The click count is held as text, not a number, so it can be shown directly without parsing.
	 */
	private String	click_num	= "";
	private String	text		= "";
	private String	imgUrl		= "";

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getTime()
	{
		return time;
	}

	public void setTime(String time)
	{
		this.time = time;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getClick_num()
	{
		return click_num;
	}

	public void setClick_num(String click_num)
	{
		this.click_num = click_num;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public String getImgUrl()
	{
		return imgUrl;
	}

	public void setImgUrl(String imgUrl)
	{
		this.imgUrl = imgUrl;
	}
}
