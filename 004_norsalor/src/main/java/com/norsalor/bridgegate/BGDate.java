/*
 * A Date that also carries an input time-zone string, cleaned by setTimeZone, and an output
 * time-zone ID that falls back to the JVM default zone when unset.
 */
package com.norsalor.bridgegate;

import java.util.Date;
import java.util.TimeZone;

public class BGDate extends Date
{

	public BGDate(long dt)
	{
		super(dt);
	}

	public BGDate(Date dt)
	{
		super(dt.getTime());
	}

	private String timeZone = null;
	private String outTimeZone = null;

	public String getTimeZone()
	{
		return timeZone;
	}

	public String getOutTimeZone()
	{
		if (outTimeZone == null) {
			return TimeZone.getDefault().getID();
		}
		return outTimeZone;
	}
	public void setOutTimeZone(String tz)
	{
		outTimeZone = tz;
	}

	public void setTimeZone(final String tz)
	{
		String tzString = tz;
		int tzchar = tzString.lastIndexOf("+");
		if (tzchar == -1)
		{
			tzchar = tzString.lastIndexOf("-");
		}
		// tz must be non-null; the colon after the last sign is dropped, so "GMT+05:30" becomes
		// "GMT+0530", while a sign at index 0 leaves the text unchanged.
		int tzcol = tzString.indexOf(':', tzchar);
		if (tzchar > 0 && tzcol > 0)
		{
							// java doesn't understand time zone format with ':' character before minutes
							// get rid of it
			tzString = tzString.substring(0, tzcol) + tzString.substring(tzcol + 1);
		}
		timeZone = tzString;
	}
}
