package com.ralronix.Exception;

/**
 * Thrown when the API answers 409: the request data is missing or incorrect.
 */
public class RequestDataException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the server's message and error code
	 */
	public RequestDataException(String message) {
		super(message);
	}
}
