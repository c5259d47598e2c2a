package com.meldador.mode;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One group of the Q&A screen (answered, unanswered or common) with its questions. cid and
 * is_status are what the group sends when it asks for more questions.
 */
public class Qusetion
{
	private String						title		= "";
	private int							cid			= 0;
	private int							is_status	= 0;
	private ArrayList<Qusetion_item>	content		= new ArrayList<Qusetion_item>();

	/**
	 * One question: who asked it, when, and its text. This is an inner class and not static, so each
	 * question keeps a reference to its group.
	 */
	public class Qusetion_item
	{
		private int		id			= 0;
		private int		uid			= 0;
		private String	name		= "";
		private String	content		= "";
		private int		add_time	= 0;
		private String	img_url		= "";

		public Qusetion_item(int _id, int _uid, String _name, String _content, int _add_time, String _img_url)
		{
			this.id = _id;
			this.uid = _uid;
			this.name = _name;
			this.content = _content;
			this.add_time = _add_time;
			this.img_url = _img_url;
		}

		public int getId()
		{
			return id;
		}

		public int getUid()
		{
			return uid;
		}

		public String getName()
		{
			return name;
		}

		public String getContent()
		{
			return content;
		}

		public int getAdd_time()
		{
			return add_time;
		}

		public String getImg_url()
		{
			return img_url;
		}
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public int getCid()
	{
		return cid;
	}

	public void setCid(int cid)
	{
		this.cid = cid;
	}

	public int getIs_status()
	{
		return is_status;
	}

	public void setIs_status(int is_status)
	{
		this.is_status = is_status;
	}

	public ArrayList<Qusetion_item> getContent()
	{
		return content;
	}

	/**
	 * Replaces the questions with those of the array. Each element must be a JSON object; missing
	 * keys fall back to optInt's 0 and optString's "".
	 */
	public void setContent(JSONArray jsonArray)
	{
		content.clear();
		addContent(jsonArray);
	}

	/**
	 * Appends the questions of the array (the next page) after the ones already there. The JSON
	 * key "uname" fills the name and "u_img" the avatar address.
	 */
	public void addContent(JSONArray jsonArray)
	{
		int jsonArray_size = jsonArray.length();
		for (int i = 0; i < jsonArray_size; i++)
		{
			JSONObject json = jsonArray.optJSONObject(i);
			content.add(new Qusetion_item(json.optInt("id"), json.optInt("uid"), json.optString("uname"), json.optString("content"), json.optInt("add_time"), json.optString("u_img")));
		}
	}
}
