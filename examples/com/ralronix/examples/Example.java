/*
 * Configures the shared client from the three arguments and creates two items through the root's
 * "items" link, once from a JSON object and once from a form map. It then lists the items named
 * "lamp" through the "search" link and prints each response.
 */
package com.ralronix.examples;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.ralronix.Config;
import com.ralronix.RequestMethod;
import com.ralronix.Resource;

/**
 * Creates two items and lists them through the API's templated search link.
 * Usage: Example &lt;entryPoint&gt; &lt;appId&gt; &lt;appSecret&gt;
 */
public class Example {
	/**
	 * @param args entry point, app id and app secret
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("Usage: Example <entryPoint> <appId> <appSecret>");
			System.exit(2);
		}
		Config.setEntryPoint(args[0]);
		Config.setAppId(args[1]);
		Config.setAppSecret(args[2]);
		Config.setHalProfile(args[0] + "/profile");

		Resource root = Resource.getRoot();
		Resource created = root.follow(RequestMethod.HTTP_POST, "items", new JSONObject().put("name", "lamp").put("color", "red"));
		System.out.println("Created: " + created.getBodyAsString());
		Map<String, String> form = new HashMap<String, String>();
		form.put("name", "desk");
		form.put("color", "oak");
		created = root.follow(RequestMethod.HTTP_POST, "items", form);
		System.out.println("Created: " + created.getBodyAsString());

		Map<String, String> filter = new HashMap<String, String>();
		filter.put("name", "lamp");
		// The filter map goes into the templated search link, so only items named lamp come back.
		Resource listed = root.follow(RequestMethod.HTTP_GET, "search", filter);
		System.out.println("Listed (name=lamp): " + listed.getBodyAsJson().toString(2));
	}
}
