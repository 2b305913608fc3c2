package com.ralronix;

/**
 * Each constant maps to one Apache HttpClient request class in Resource.request.
 */
public enum RequestMethod {
	/**
     * {@code GET} HTTP method
     */
	HTTP_GET,
	/**
     * {@code HEAD} HTTP method
     */
	HTTP_HEAD,
	/**
     * {@code POST} HTTP method
     */
	HTTP_POST,
	/**
     * {@code PUT} HTTP method
     */
	HTTP_PUT,
	/**
     * {@code DELETE} HTTP method
     */
	HTTP_DELETE,
	/**
     * {@code TRACE} HTTP method
     */
	HTTP_TRACE,
	/**
     * {@code OPTIONS} HTTP method
     */
	HTTP_OPTIONS
}
