package com.ralronix.Exception;

/**
 * Thrown when the API answers with a status outside 200-299 (and the
 * answer is not a 409 carrying a message and a code).
 */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the status code and reason phrase
	 */
	public HttpException(String message) {
		super(message);
	}
}
