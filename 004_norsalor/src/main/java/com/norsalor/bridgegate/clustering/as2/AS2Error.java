package com.norsalor.bridgegate.clustering.as2;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This is the AS2Error Class
 * 
 * This class represents an AS2 Error needed to store in our
 * error hashmap. The equals and hashcode are only based off of
 * the detail.
 *
 */
public class AS2Error implements Serializable,  Comparable<AS2Error> {
	private static final long serialVersionUID = 1L;
	
	private String detail;
	private String dateTime;
	/**
	 * Starts at 1 because an error is counted once when it is created; the atomic counter lets
	 * threads that share one instance add repeat occurrences without a lock.
	 */
	private AtomicLong counter = new AtomicLong(1);
	
	public AS2Error() {
		this(null);
	}
	
	public AS2Error(String _detail) {
		this(_detail, null);
	}
	
	public AS2Error(String _detail, String _dateTime) {
		this.detail = _detail;
		try {
			// Only a null date is replaced by the current local time; an empty string is kept as
			// it is.
			if (_dateTime == null) {
				_dateTime = ""+LocalDateTime.now();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		this.dateTime = _dateTime;
	}
	
	@Override
	public int compareTo(AS2Error obj) {
		// Errors are ordered by their detail, consistent with equals; a null detail on either
		// side throws.
		int results = getDetail().compareTo(obj.getDetail());
		return results;
	}
	
	@Override
	public boolean equals(Object object) {
		boolean results = false;
		if (object instanceof AS2Error) {
			// Only the detail decides equality, so errors that differ only in date or count are
			// treated as one key in a map or set.
			if (getDetail().equals(((AS2Error)object).getDetail())) {
				results = true;
			}
		}

		return results;
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(getDetail());
	}

	public AtomicLong getCounter() {
		return counter;
	}

	public void setCounter(AtomicLong counter) {
		this.counter = counter;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	/*
	 * Returns the detail together with its occurrence count and last time
	 */
	public String getDisplayString() {
		// For example, detail "Timeout" with a count of 3 gives "Timeout   Occurred 3 times, last
		// at:" followed by the date text.
		return ""+detail+"   Occurred "+getCounter().get()+" times, last at:"+dateTime;
	}
	
}
