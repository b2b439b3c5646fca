package com.evbevia.reactor.locationservicelib;

/**
 * Class to store location request interval information, to be used with LocationRequestIntervalStore class.
 * 
 * @see com.evbevia.reactor.locationservicelib.LocationRequestIntervalStore
 *
 */
public class LocationRequestInterval
{

	private int intervalStart;
	private int intervalEnd;
	/**
	 * Milliseconds. The store converts from the seconds passed to addLocationRequestInterval
	 * before building these objects.
	 */
	private long requestInterval;

	/**
	 * Construct object with start and end of the interval and request interval
	 * 
	 * @param intervalStart		Start of interval
	 * @param intervalEnd		End of interval
	 * @param requestInterval	Location requests interval of the time interval.
	 */
	public LocationRequestInterval(int intervalStart, int intervalEnd, long requestInterval)
	{
		this.intervalStart = intervalStart;
		this.intervalEnd = intervalEnd;
		this.requestInterval = requestInterval;
	}

	/**
	 * @return Get interval end
	 */
	public int getIntervalEnd()
	{
		return intervalEnd;
	}

	/**
	 * @return Get interval start
	 */
	public int getIntervalStart()
	{
		return intervalStart;
	}

	/**
	 * @return Get location request interval (in milliseconds)
	 */
	public long getRequestInterval()
	{
		return requestInterval;
	}

	/**
	 * Set interval end
	 * @param intervalEnd
	 */
	public void setIntervalEnd(int intervalEnd)
	{
		this.intervalEnd = intervalEnd;
	}

	/**
	 * Set interval start
	 * @param intervalStart
	 */
	public void setIntervalStart(int intervalStart)
	{
		this.intervalStart = intervalStart;
	}
	/*
	 * Set request interval
	 */
	public void setRequestInterval(long requestInterval)
	{
		this.requestInterval = requestInterval;
	}
}
