package com.rsa.kmc.transport;

import java.io.Serializable;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Represents a time interval (as a number of seconds).
 */
public class TimeInterval implements Serializable {

	/**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = 4178886649561532158L;

	/**
	 * @param seconds
	 *            the time interval to apply in seconds.
	 */
	public TimeInterval(long seconds) {
		totalSeconds = seconds;
	}

	/**
	 * @param s
	 *            the time interval as a string to apply.
	 */
	public TimeInterval(String s) {
		if (s == null) {
			throw new IllegalArgumentException("The time interval string is null.");
		}

		StringTokenizer tok = new StringTokenizer(s);

		while (tok.hasMoreTokens()) {
			long value = -1;
			try {
				value = (long) Long.valueOf(tok.nextToken());
			}
			catch (NumberFormatException e) {
				throw new IllegalArgumentException(e.getLocalizedMessage() + " " + s);
			}

			if (!tok.hasMoreTokens()) {
				throw new IllegalArgumentException("Missing unit in time value " + s);
			}

			String unit = tok.nextToken().toLowerCase();

			switch (unit.charAt(0)) {
			case 's':
				addSeconds(value);
				break;
			case 'm':
				addMinutes(value);
				break;
			case 'd':
				addDays(value);
				break;
			case 'h':
				addHours(value);
				break;
			default:
				throw new IllegalArgumentException("Illegal unit \"" + unit + "\" in time value " + s);
			}
		}
	}

	/**
	 * @return the number of days remaining in the time interval.
	 */
	public long getDays() {
		return (totalSeconds / (24 * 60 * 60));
	}

	/**
	 * @param days
	 *            the number of days to add to the time interval.
	 */
	public void addDays(long days) {
		totalSeconds += (days * 24 * 60 * 60);
	}

	/**
	 * @return the number of hours remaining in the time interval.
	 */
	public long getHours() {
		return ((totalSeconds % (24 * 60 * 60)) / (60 * 60));
	}

	/**
	 * @param hours
	 *            the number of hours to add to the time interval.
	 */
	public void addHours(long hours) {
		totalSeconds += (hours * 60 * 60);
	}

	/**
	 * @return the number of minutes remaining in the time interval.
	 */
	public long getMinutes() {
		return (((totalSeconds % (24 * 60 * 60)) % (60 * 60)) / 60);
	}

	/**
	 * @param minutes
	 *            the number of minutes to add to the time interval.
	 */
	public void addMinutes(long minutes) {
		totalSeconds += (minutes * 60);
	}

	/**
	 * @return the number of seconds remaining in the time interval.
	 */
	public long getSeconds() {
		return (((totalSeconds % (24 * 60 * 60)) % (60 * 60)) % 60);
	}

	/**
	 * @param seconds
	 *            the number of seconds to add to the time interval.
	 */
	public void addSeconds(long seconds) {
		totalSeconds += seconds;
	}

	/**
	 * @return the total number of seconds in the time interval.
	 */
	public long getTotalSeconds() {
		return this.totalSeconds;
	}

	/**
	 * @param seconds
	 *            the time interval to apply in seconds.
	 */
	public void setTotalSeconds(long seconds) {
		totalSeconds = seconds;
	}

	/**
	 * Resets the time interval.
	 */
	public void reset() {
		totalSeconds = 0L;
	}

	/**
	 * @param sec
	 *            the total seconds to format.
	 * @return the time interval serialized as a string.
	 */
	public static String format(long sec) {
		TimeInterval ti = new TimeInterval(sec);
		return ti.toString();
	}

	/**
	 * @param interval
	 *            the time interval as a string to parse.
	 * @return the time interval in seconds.
	 */
	public static long parseSeconds(String interval) {
		TimeInterval ti = new TimeInterval(interval);
		return ti.getTotalSeconds();
	}
	
	/**
	 * @param interval
	 *            the time interval as a string to parse.
	 * @return the time interval in milliseconds.
	 */
	public static long parseMillis(String interval) {
		TimeInterval ti = new TimeInterval(interval);
		return ti.getTotalSeconds() * 1000;
	}

	/**
	 * @param interval
	 *            the time interval as a string (ex: "2 h 3 m 14 s").
	 * @return true if the time interval is valid.
	 */
	public static boolean isValidInterval(String interval) {
		try {
			TimeInterval.parseSeconds(interval);
			return true;
		}
		catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Get the specific future date after the given date.
	 * 
	 * @param d
	 *            the start date.
	 * @return d + this interval.
	 */
	public Date addTo(Date d) {
		long t = d.getTime();
		t += 1000 * totalSeconds;
		return new Date(t);
	}

	/**
	 * @return the time interval as a string.
	 */
	@Override
	public String toString() {
		long days = this.getDays();
		long hours = this.getHours();
		long minutes = this.getMinutes();
		long seconds = this.getSeconds();

		StringBuilder s = new StringBuilder(128);

		if (days > 0) {
			s.append(days);
			s.append(" d ");
		}

		if (hours > 0) {
			s.append(hours);
			s.append(" h ");
		}

		if (minutes > 0) {
			s.append(minutes);
			s.append(" m ");
		}

		if (seconds > 0 || getTotalSeconds() == 0L) {
			s.append(seconds);
			s.append(" s");
		}

		return s.toString();
	}

	@Override
	public boolean equals(Object other) {
		return (other instanceof TimeInterval && ((TimeInterval) other).getTotalSeconds() == this.totalSeconds);
	}

	@Override
	public int hashCode() {
		return (int) (totalSeconds >>> 32 ^ totalSeconds & 0xFFFFFFFFFFFFFFFFL);
	}

	private long totalSeconds = 0L;
}
