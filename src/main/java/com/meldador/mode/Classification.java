/*
 * Immutable category record holding an integer id, a name and two picture ids; the constructor
 * sets all four once and only getters expose them.
 */
package com.meldador.mode;

public class Classification
{
	private int				cid			= 0;
	private String			name		= "";
	private int				upPic_id	= 0;
	private int				downPic_id	= 0;

	public Classification(int _cid, String _name, int _upPic_id, int _downPic_id)
	{
		super();
		this.cid = _cid;
		this.name = _name;
		this.upPic_id = _upPic_id;
		this.downPic_id = _downPic_id;
	}

	public int getCid()
	{
		return cid;
	}

	public String getName()
	{
		return name;
	}

	public int getUpPic_id()
	{
		return upPic_id;
	}

	public int getDownPic_id()
	{
		return downPic_id;
	}

}
