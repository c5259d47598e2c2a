package com.meldador.mode;

/**
 * One entry of the user's favourites: the article it points at and what the list shows of it.
 */
public class Favorite
{
	private int		uid			= 0;
	private int		aid			= 0;
	private String	title		= "";
	private String	content		= "";
	private String	img_url		= "";
	private int		is_img		= 0;

	public void setUid(int uid)
	{
		this.uid = uid;
	}

	public int getAid()
	{
		return aid;
	}

	public void setAid(int aid)
	{
		this.aid = aid;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public String getImg_url()
	{
		return img_url;
	}

	public void setImg_url(String img_url)
	{
		this.img_url = img_url;
	}

	public void setIs_img(int is_img)
	{
		this.is_img = is_img;
	}
}
