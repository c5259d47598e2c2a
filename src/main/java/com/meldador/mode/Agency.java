package com.meldador.mode;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One agency (or expert group) with its avatar and its latest items, filled from the server's JSON.
 */
public class Agency
{
	private int						id					= 0;
	private String					avaterUrl			= "";
	private ArrayList<AgencyItem>	mAgencyItemList		= new ArrayList<AgencyItem>();

	/**
	 * One item of the agency: who wrote it and its title. This is an inner class and not static, so
	 * each item keeps a reference to its agency.
	 */
	public class AgencyItem
	{
		private int		id			= 0;
		private int		uid			= 0;
		private String	dname		= "";
		private String	title		= "";
		private int		add_time	= 0;

		public AgencyItem(int _id, int _uid, String _dname, String _title, int _add_time)
		{
			this.id = _id;
			this.uid = _uid;
			this.dname = _dname;
			this.title = _title;
			this.add_time = _add_time;
		}

		public int getId()
		{
			return id;
		}

		public int getUid()
		{
			return uid;
		}

		public String getDname()
		{
			return dname;
		}

		public String getTitle()
		{
			return title;
		}

		public int getAdd_time()
		{
			return add_time;
		}
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getAvaterUrl()
	{
		return avaterUrl;
	}

	public void setAvaterUrl(String avaterUrl)
	{
		this.avaterUrl = avaterUrl;
	}

	public ArrayList<AgencyItem> getmAgencyItemList()
	{
		return mAgencyItemList;
	}

	/**
	 * Replaces the items with those of the "list" array. Each element must be a JSON object;
	 * missing keys fall back to optInt's 0 and optString's "".
	 */
	public void ResolveJson(JSONArray jsonArray)
	{
		mAgencyItemList.clear();
		int jsonArray_size = jsonArray.length();
		for (int i = 0; i < jsonArray_size; i++)
		{
			JSONObject json = jsonArray.optJSONObject(i);
			mAgencyItemList.add(new AgencyItem(json.optInt("id"), json.optInt("uid"), json.optString("dname"), json.optString("title"), json.optInt("add_time")));
		}
	}
}
