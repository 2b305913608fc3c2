package com.ralronix;

import org.json.JSONObject;

/**
 * One entry of a HAL resource's _links.
 */
public class Link {
	protected String rel;

	protected JSONObject attributes;

	/**
	 * @param rel key of the link in _links
	 * @param attributes the link object (href, templated, ...)
	 */
	public Link(String rel, JSONObject attributes) {
		this.rel = rel;
		this.attributes = attributes;
	}

	/**
	 * @param name attribute name, e.g. "href"
	 * @return the attribute as a string, or null if the link has none
	 */
	public String getAttribute(String name) {
		return this.attributes.optString(name, null);
	}
}
