package com.ralronix;

/**
 * OAuth access token shared by every Resource.
 */
public class Token {
	protected String value;

	/**
	 * Time (in seconds, see {@link #getTime()}) at which the token expires.
	 */
	protected Long expirationTime;

	/**
	 * @return the current time in seconds, the unit of the server's expires_in
	 */
	public static long getTime() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * @return true while a value is set and the expiration time is still ahead
	 */
	public boolean isValid() {
		return this.value != null && this.expirationTime != null && this.expirationTime > Token.getTime();
	}

	/**
	 * @return the access token
	 */
	public String getValue() {
		return this.value;
	}

	/**
	 * @param value the access token
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @param expirationTime time in seconds at which the token expires
	 */
	public void setExpirationTime(Long expirationTime) {
		this.expirationTime = expirationTime;
	}
}
