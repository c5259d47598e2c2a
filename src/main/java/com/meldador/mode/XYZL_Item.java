/*
 * Holds a group parsed from JSON: an id, two names and a list of child entries, each with an id,
 * title, time, content, image url and image flag. resolveJsonStr rebuilds the whole group from one
 * object, while ResolveMoreData appends children from an array, so calling it after resolveJsonStr
 * extends the same list. getSubclassList returns the live list, not a copy.
 */
package com.meldador.mode;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class XYZL_Item
{
	private int							cid			= 0;
	private String						name		= "";
	private String						uName		= "";
	private ArrayList<XYZL_Item_Subclass>	subclassList	= new ArrayList<XYZL_Item_Subclass>();

	/**
	 * Inner non-static class, so each child is created through an enclosing XYZL_Item instance, as
	 * both parse methods do.
	 */
	public class XYZL_Item_Subclass
	{
		private int		id			= 0;
		private String	title		= "";
		private int		time		= 0;
		private String	content		= "";
		private String	img_url		= "";
		private int		is_img		= 0;

		/**
		 * Local UI state not read from JSON; it starts false and changes only through setIs_click.
		 */
		private boolean	is_click	= false;

		public XYZL_Item_Subclass(int _id, String _title, int _time, String _content, String _img_url, int _is_img)
		{
			this.id = _id;
			this.title = _title;
			this.time = _time;
			this.content = _content;
			this.img_url = _img_url;
			this.is_img = _is_img;
		}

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

		public int getTime()
		{
			return time;
		}

		public void setTime(int time)
		{
			this.time = time;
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

		public int getIs_img()
		{
			return is_img;
		}

		public void setIs_img(int is_img)
		{
			this.is_img = is_img;
		}

		public boolean isIs_click()
		{
			return is_click;
		}

		public void setIs_click(boolean is_click)
		{
			this.is_click = is_click;
		}

	}

	public int getCid()
	{
		return cid;
	}

	public void setCid(int cid)
	{
		this.cid = cid;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getuName()
	{
		return uName;
	}

	public void setuName(String uName)
	{
		this.uName = uName;
	}

	public ArrayList<XYZL_Item_Subclass> getSubclassList()
	{
		return subclassList;
	}

	public void setSubclassList(ArrayList<XYZL_Item_Subclass> subclassList)
	{
		this.subclassList = subclassList;
	}

	public void resolveJsonStr(JSONObject _jsonObject)
	{
		// optInt and optString give 0 and an empty string for missing keys, so absent fields leave
		// defaults instead of throwing.
		this.cid = _jsonObject.optInt("cid");
		this.name = _jsonObject.optString("name");
		this.uName = _jsonObject.optString("uname");

		// Clearing first makes a repeated call replace the children, dropping old entries and
		// their click flags.
		subclassList.clear();
		JSONArray jsonArray = _jsonObject.optJSONArray("list");
		int jsonArray_size = jsonArray.length();

		for (int i = 0; i < jsonArray_size; i++)
		{
			JSONObject jsonObject = jsonArray.optJSONObject(i);
			// The JSON key add_time fills the time field; elements are read in order, so children
			// keep array order.
			subclassList.add(new XYZL_Item_Subclass(jsonObject.optInt("id"), jsonObject.optString("title"), jsonObject.optInt("add_time"), jsonObject.optString("content"), jsonObject.optString("img_url"), jsonObject.optInt("is_img")));
		}
	}

	/**
	 * Appends without clearing, e.g. 10 existing children plus an array of 5 gives 15, and
	 * duplicate ids are kept.
	 */
	public void ResolveMoreData(JSONArray jsonArray)
	{
		int jsonArray_size = jsonArray.length();
		for (int i = 0; i < jsonArray_size; i++)
		{
			JSONObject jsonObject = jsonArray.optJSONObject(i);
			subclassList.add(new XYZL_Item_Subclass(jsonObject.optInt("id"), jsonObject.optString("title"), jsonObject.optInt("add_time"), jsonObject.optString("content"), jsonObject.optString("img_url"), jsonObject.optInt("is_img")));
		}
	}
}
