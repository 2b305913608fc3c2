/*
 * Exercises Resource end to end against one ApiStub server, which is started on a free loopback
 * port for the whole class. Config is reset before every test because some tests break a setting.
 * Resource.token is static and shared across tests, so a test that must send the current
 * credentials clears it first; otherwise a valid token is reused.
 */
package com.ralronix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralronix.Exception.HttpException;
import com.ralronix.Exception.RequestDataException;
import com.ralronix.stubs.ApiStub;

/**
 * Drives Resource as a caller does, against the API stand-in on a free port.
 */
public class ResourceTest {
	private static ApiStub stub;

	@BeforeClass
	public static void startStub() throws Exception {
		// Port 0 lets the system choose the port, and the id and secret match the ones configure
		// sets, so token requests pass.
		stub = new ApiStub(0, "test-id", "test-secret");
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	@Before
	public void configure() {
		Config.setEntryPoint(stub.getEntryPoint());
		Config.setAppId("test-id");
		Config.setAppSecret("test-secret");
		Config.setHalProfile(stub.getEntryPoint() + "/profile");
	}

	@Test
	public void getRootRefusesAMissingSettingBeforeAnyRequest() {
		// With no token, getRoot needs the secret; the last assertion shows that validation fails
		// before any token is stored.
		Resource.token = null;
		Config.setAppSecret(null);
		try {
			Resource.getRoot();
			fail("getRoot accepted a missing app secret");
		}
		catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("appSecret"));
		}
		assertNull(Resource.token);
	}

	@Test
	public void connect() throws Exception {
		// A collected Resource must leave the shared client open.
		Resource.getRoot();
		// These calls give the unreferenced first root a chance to be collected before the second
		// getRoot runs.
		System.gc();
		System.runFinalization();
		Resource root = Resource.getRoot();
		assertEquals(stub.getEntryPoint() + "/", root.getLink("self").getAttribute("href"));
		// Otherwise the still-valid token would be reused and the wrong secret never sent to the
		// token endpoint, which answers it with 401.
		Resource.token = null;
		Config.setAppSecret("wrong");
		try {
			Resource.getRoot();
			fail("a wrong app secret was accepted");
		}
		catch (HttpException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("401"));
		}
	}

	@Test
	public void read() throws Exception {
		Resource root = Resource.getRoot();
		assertTrue(root.getBodyAsString().contains("_links"));
		assertTrue(root.getBodyAsJson().has("_links"));
		assertEquals(stub.getEntryPoint() + "/items", root.getLink("items").getAttribute("href"));
		// The root's rel key is the full URL ending in "/rels#items", so "items" is found by the
		// one-argument lookup but not when the flag is true.
		assertNull(root.getLink("items", true));
		assertNull(root.getLink("unknown"));
	}

	@Test
	public void follow() throws Exception {
		Resource root = Resource.getRoot();
		// Items are created from each body form that follow takes: a JSONObject, a Map and an
		// encoded String.
		Resource fromJson = root.follow(RequestMethod.HTTP_POST, "items", new JSONObject().put("name", "alpha"));
		assertEquals(201, fromJson.getResponse().getStatusLine().getStatusCode());
		Map<String, String> form = new HashMap<String, String>();
		form.put("name", "beta");
		assertEquals("beta", root.follow(RequestMethod.HTTP_POST, "items", form).getBodyAsJson().getString("name"));
		assertEquals("gamma", root.follow(RequestMethod.HTTP_POST, "items", "name=gamma").getBodyAsJson().getString("name"));

		Map<String, String> filter = new HashMap<String, String>();
		filter.put("name", "beta");
		// Beta is the only item created under that name in this class, so the name filter yields
		// exactly one item.
		JSONArray found = root.follow(RequestMethod.HTTP_GET, "search", filter).getBodyAsJson().getJSONObject("_embedded").getJSONArray("items");
		assertEquals(1, found.length());
		assertEquals("beta", found.getJSONObject(0).getString("name"));

		// The PUT replaces the fields behind the self link, so the GET then reads "delta"; after
		// the 204 delete, the same link gives a 404 HttpException.
		fromJson.follow(RequestMethod.HTTP_PUT, "self", new JSONObject().put("name", "delta"));
		assertEquals("delta", fromJson.follow(RequestMethod.HTTP_GET, "self").getBodyAsJson().getString("name"));
		assertEquals(204, fromJson.follow(RequestMethod.HTTP_DELETE, "self").getResponse().getStatusLine().getStatusCode());
		try {
			fromJson.follow(RequestMethod.HTTP_GET, "self");
			fail("a deleted item was found");
		}
		catch (HttpException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("404"));
		}
		// A relation absent from the root's links gives null rather than an exception.
		assertNull(root.follow(RequestMethod.HTTP_GET, "unknown"));
	}

	@Test
	public void requestOnAnItemUrl() throws Exception {
		String href = Resource.getRoot().follow(RequestMethod.HTTP_POST, "items", new JSONObject().put("name", "epsilon"))
			.getLink("self").getAttribute("href");
		assertEquals("epsilon", Resource.request(RequestMethod.HTTP_GET, href).getBodyAsJson().getString("name"));
		Resource head = Resource.request(RequestMethod.HTTP_HEAD, href);
		assertEquals(200, head.getResponse().getStatusLine().getStatusCode());
		// The stub answers HEAD without a body, so getBodyAsString gives null.
		assertNull(head.getBodyAsString());
		Resource options = Resource.request(RequestMethod.HTTP_OPTIONS, href);
		assertTrue(options.getResponse().getFirstHeader("Allow").getValue().contains("PUT"));
	}

	@Test
	public void missingDataGivesRequestDataException() throws Exception {
		try {
			Resource.getRoot().follow(RequestMethod.HTTP_POST, "items", new JSONObject().put("color", "red"));
			fail("an item without a name was accepted");
		}
		catch (RequestDataException e) {
			// The message and code from the 409 body are joined as "message (error code #code)".
			assertTrue(e.getMessage(), e.getMessage().contains("An item needs a name (error code #missing_name)"));
		}
	}

	@Test
	public void tokenIsReusedWhileValidAndRenewedOnceExpired() throws Exception {
		Resource root = Resource.getRoot();
		String first = Resource.token.getValue();
		root.follow(RequestMethod.HTTP_GET, "items");
		assertEquals(first, Resource.token.getValue());
		// An expiry one second in the past makes isValid false, so the next follow fetches a new,
		// randomly drawn token.
		Resource.token.setExpirationTime(Token.getTime() - 1);
		assertNotNull(root.follow(RequestMethod.HTTP_GET, "items"));
		assertNotEquals(first, Resource.token.getValue());
	}
}
