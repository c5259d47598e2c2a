package com.meldador.mode;

import com.meldador.R;

/**
 * One comment on an article or on a long/short debate.
 */
public class Comment
{
	private int		id					= 0;
	/**
	 * The debate side: 1 long, 2 short. Article comments leave it at 0.
	 */
	private int		type				= 0;
	private int		uId					= 0;
	private String	comment_name		= "";
	private String	comment_content		= "";
	/**
	 * Unix time in seconds, kept as the server's string.
	 */
	private String	comment_time		= "";
	private String	avater_url			= "";

	public void setId(int id)
	{
		this.id = id;
	}

	/**
	 * Gives the string resource that names the side, for TextView.setText(int): 1 is the long
	 * reason, any other value the short one.
	 */
	public int getType()
	{
		return type == 1 ? R.string.long_reason : R.string.short_reason;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getuId()
	{
		return uId;
	}

	public void setuId(int uId)
	{
		this.uId = uId;
	}

	public String getComment_name()
	{
		return comment_name;
	}

	public void setComment_name(String comment_name)
	{
		this.comment_name = comment_name;
	}

	public String getComment_content()
	{
		return comment_content;
	}

	public void setComment_content(String comment_content)
	{
		this.comment_content = comment_content;
	}

	public String getComment_time()
	{
		return comment_time;
	}

	public void setComment_time(String comment_time)
	{
		this.comment_time = comment_time;
	}

	public String getAvater_url()
	{
		return avater_url;
	}

	public void setAvater_url(String avater_url)
	{
		this.avater_url = avater_url;
	}
}
