/*
 * Holds one debate's detail as plain fields: the question's title, body, author, time and count,
 * and for each side its text and click count. Each field starts at 0 or an empty string, so an
 * unset field is never null.
 */
package com.meldador.mode;

/**
 * The detail of one long/short debate: the question and the two sides with their counts.
 */
public class LongShortReasonContent
{
	private int		id					= 0;
	private String	title				= "";
	private String	content				= "";
	/**
	 * Unix time in seconds, kept as the server's string.
	 */
	private String	time				= "";
	private String	name				= "";
	private String	num					= "";
	private String	square				= "";
	/**
	 * Click counts are ints while num stays a string; square pairs with square_click and
	 * opposition with opposition_click.
	 */
	private int		square_click		= 0;
	private String	opposition			= "";
	private int		opposition_click	= 0;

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

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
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

	public String getNum()
	{
		return num;
	}

	public void setNum(String num)
	{
		this.num = num;
	}

	public void setSquare(String square)
	{
		this.square = square;
	}

	public void setSquare_click(int square_click)
	{
		this.square_click = square_click;
	}

	public void setOpposition(String opposition)
	{
		this.opposition = opposition;
	}

	public void setOpposition_click(int opposition_click)
	{
		this.opposition_click = opposition_click;
	}
}
