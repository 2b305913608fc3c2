package com.ralronix;

import com.ralronix.Exception.HttpException;
import com.ralronix.Exception.RequestDataException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.CharsetUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a resource (which can have relationships) from RalroNix's HAL+JSON API.
 * 
 * <strong>Usage Example :</strong>
 * <pre>
 * Resource root = Resource.getRoot();
 * Resource entity = root.follow(RequestMethod.HTTP_GET, "example-relation-pointing-to-alternate-resource");
 * </pre>
 * 
 */
public class Resource {
	private static final Logger  LOGGER = Config.getLogger();
	/**
	 * Shared by every Resource; getRoot creates it.
	 */
	protected static CloseableHttpClient client;
	/**
	 * Shared by every Resource; oauth() creates and refreshes it.
	 */
	protected static Token token;
	
	protected CloseableHttpResponse response;
	
	/**
	 * A string representing the raw HTTP response body
	 * (see {@link EntityUtils#toString}).
	 */
	protected String entityContent;
	
	/**
	 * Leaves response and body null.
	 */
	protected Resource() {}
	
	/**
	 * Instantiate Resource object from a HTTP response.
	 */
	protected Resource(CloseableHttpResponse response) throws Exception {
		this.setResponse(response);
	}
	
	/**
	 * @return HttpResponse object (useful to get informations about the last 
	 * request).
	 */
	public CloseableHttpResponse getResponse() {
		return this.response;
	}
	
	/**
	 * Reads the whole body now, so the response entity cannot be read again afterwards.
	 */
	public void setResponse(CloseableHttpResponse response) throws Exception {
		this.response = response;
		// Populates entityContent from response entity
		HttpEntity entity = response.getEntity();		
		// EntityUtils.toString consumes the entity stream, so the body is read once here and
		// cached; later reads go through entityContent. A response without an entity leaves it
		// null.
		this.entityContent = (entity != null ? EntityUtils.toString(entity)
				: null); 
	}
	
	/**
	 * Get the raw, unparsed response body as a string.
	 * 
	 * @return string representation of response body
	 */
	public String getBodyAsString() {
		return this.entityContent;
	}
	
	/**
	 * Get the HTTP body parsed as a JSONObject (or null if it's not parsable JSON).
	 * @return JSONObject (or null if body's not parsable JSON)
	 */
	public JSONObject getBodyAsJson() {
		try {
			// A missing body yields null instead of a parse error.
			return (this.entityContent == null ? null : new JSONObject(this.entityContent));
		}
		catch (JSONException ex) {
			if (LOGGER.isLoggable(Level.WARNING)) {
				LOGGER.warning("Unparsable response body: " + this.entityContent);
			}
		}
		return null;
	}
	
	/**
	 * @return list of all links in response
	 */
	public JSONObject getLinks() {
		// Unlike getBodyAsJson, a body that is not JSON throws here instead of being logged.
		JSONObject body = (this.getBodyAsString() == null ? new JSONObject() : new JSONObject(this.getBodyAsString()));
		JSONObject links = new JSONObject();
		if (body.has("_links")) {
			JSONObject _links = body.getJSONObject("_links");
			@SuppressWarnings("unchecked")
			Iterator<String> keys = _links.keys();
			while (keys.hasNext()) {
				String rel = keys.next();
				// Each relation must map to a single JSON object; an array value fails this cast.
				JSONObject attributes = (JSONObject) _links.get(rel);
				// Link objects, not JSON, are stored as values; getLink casts them back.
				links.put(rel, new Link(rel, attributes));
			}
		}
		return links;
	}
	
	/**
	 * Request a link.
	 * 
	 * @param rel key identifying the requested link
	 * @return requested link
	 */
	public Link getLink(String rel) {
		return this.getLink(rel, false);
	}

	/**
	 * Request a link, either by exact key or, if not strict, by a key ending with #rel.
	 * 
	 * @param rel key identifying the requested link
	 * @param strict if false, then link may end with #rel
	 * @return requested link
	 */
	public Link getLink(String rel, boolean strict) {
		JSONObject links = this.getLinks();
	    if (links == null || links.length() == 0) {
	    	return null;
	    }
	    @SuppressWarnings("unchecked")
		Iterator<String> keys = links.keys();
	    while(keys.hasNext()) {
	    	String key = keys.next();
			// && binds tighter than ||, so an exact key always matches and the suffix match
			// applies only when not strict. For example, rel "orders" matches key "ns#orders". The
			// first match wins, and JSONObject key order is not fixed.
			if (key.equals(rel) || !strict && key.endsWith("#" + rel)) {
				return (Link) links.get(key);
			}
		}
		return null;
	}
	
	/**
	 * Request linked content, using the given method and no request body.
	 * 
	 * @param rel key identifying the requested link
	 * @return Resource object
	 * @throws Exception Unauthenticated, unauthorized, bad content response, 
	 *     or unparsable json body
	 * @throws RequestDataException 409 response
	 * @throws HttpException non-20x response
	 */
	public Resource follow(RequestMethod method, String rel) throws Exception, RequestDataException, HttpException {
		return this.follow(method, rel, null, null);
	}

	/**
	 * Request linked content, passing provided data as json
	 * 
	 * @param rel key identifying the requested link
	 * @param data request body
	 * @return Resource object
	 * @throws Exception Unauthenticated, unauthorized, bad content response, 
	 *     or unparsable json body
	 * @throws RequestDataException 409 response
	 * @throws HttpException non-20x response
	 */
	public Resource follow(RequestMethod method, String rel, JSONObject data) throws Exception, RequestDataException, HttpException {
		return this.follow(method, rel, jsonToEntity(data), "json");
	}

	/**
	 * Request linked content, passing provided data as urlencoded
	 * 
	 * @param rel key identifying the requested link
	 * @param data request body
	 * @return Resource object
	 * @throws Exception Unauthenticated, unauthorized, bad content response, 
	 *     or unparsable json body
	 * @throws RequestDataException 409 response
	 * @throws HttpException non-20x response
	 */
	public Resource follow(RequestMethod method, String rel, Map<String, String> data) throws Exception, RequestDataException, HttpException {
		return this.follow(method, rel, mapToEntity(data), "urlencoded");
	}
	
	/**
	 * Request linked content, passing provided data raw string. Assumes urlencoded.
	 * 
	 * @param rel key identifying the requested link
	 * @param data request body
	 * @return Resource object
	 * @throws Exception Unauthenticated, unauthorized, bad content response, 
	 *     or unparsable json body
	 * @throws RequestDataException 409 response
	 * @throws HttpException non-20x response
	 */
	public Resource follow(RequestMethod method, String rel, String data) throws Exception, RequestDataException, HttpException {
		return this.follow(method, rel, stringToEntity(data), "urlencoded");
	}
	
	/**
	 * Request linked content, passing the raw provided data entity 
	 * 
	 * @param rel key identifying the requested link
	 * @param data request body
	 * @param format identifier for logging ("json", "urlencoded", etc.)
	 * @return Resource object
	 * @throws Exception Unauthenticated, unauthorized, bad content response, 
	 *     or unparsable json body
	 * @throws RequestDataException 409 response
	 * @throws HttpException non-20x response
	 */
	public Resource follow(RequestMethod method, String rel, HttpEntity data, String format) throws Exception, RequestDataException, HttpException {
		// Runs before the link lookup, so the request below carries a current bearer token.
		oauth();
		if (LOGGER.isLoggable(Level.INFO)) {
			if (data == null) {
				LOGGER.info("Following relation: " + rel + " without data");
			}
			else {
				LOGGER.info("Following relation: " + rel + " with data (format: " + format + ")");
			}
		}
		Link link = this.getLink(rel);
		if (link == null) {
			if (LOGGER.isLoggable(Level.WARNING)) {
				LOGGER.warning("No link found for relation: " + rel);
			}
			// A missing relation returns null rather than throwing, so callers must check.
			return null;			
		}
		return request(method, link.getAttribute("href"), data, format);
	}
	
	/**
	 * Request absolute url, without request body.
	 * 
	 * @param method the http request method
	 * @param url target url (absolute, or with a RAML url template trailing varargs suffix)
	 * @return Resource object
	 * @throws Exception Unauthenticated, unauthorized, bad content response, or unparsable json body
	 * @throws RequestDataException 409 response
	 * @throws HttpException non-20x response
	 */
	public static Resource request(RequestMethod method, String url) throws Exception, RequestDataException, HttpException {
		return request(method, url, null, null);
	}
	
	public static Resource request(RequestMethod method, String url, JSONObject data) throws Exception, RequestDataException, HttpException {
		return request(method, url, jsonToEntity(data), "json");
	}
	
	public static Resource request(RequestMethod method, String url, Map<String,String> data) throws Exception, RequestDataException, HttpException {
		return request(method, url, mapToEntity(data), "urlencoded");
	}
	
	/**
	 * Request url, passing provided data as http entity.
	 * 
	 * @param method the http request method
	 * @param url target url (with a RAML url template trailing varargs suffix
	 *     for get requests)
	 * @param data raw http entity
	 * @param format identifier for logging ("json", "urlencoded", etc.)
	 * @return Resource object
	 * @throws Exception Unauthenticated, unauthorized, bad content response, or unparsable json body
	 * @throws RequestDataException 409 response
	 * @throws HttpException non-20x response
	 */
	public static Resource request(RequestMethod method, String url, HttpEntity data, String format) throws Exception, RequestDataException, HttpException {
		HttpRequestBase httpRequest;
		switch (method) {
			case HTTP_GET:
			// GET data goes into the query string, replacing any trailing url template
			if (data != null && data.getContentLength() > 0) {
				url = url.replaceAll("\\{\\?[^}]+\\}$", ""); 
				url = url + "?" + entityToString(data);
				// Cleared so the entity-enclosing cast below is skipped for HttpGet.
				data = null;
			}
			httpRequest = new HttpGet(url);
			break;
			case HTTP_HEAD:
			httpRequest = new HttpHead(url);
			break;
			case HTTP_POST:
			httpRequest = new HttpPost(url);
			break;
			case HTTP_PUT:
			httpRequest = new HttpPut(url);
			break;
			case HTTP_DELETE:
			httpRequest = new HttpDelete(url);
			break;
			case HTTP_TRACE:
			httpRequest = new HttpTrace(url);
			break;
			case HTTP_OPTIONS:
			httpRequest = new HttpOptions(url);
			break;
			default:
			throw new IllegalArgumentException("Method should be one of GET, HEAD, POST, PUT, DELETE, TRACE and OPTIONS.");
		}
		httpRequest.addHeader("Accept", "application/hal+json; profile=\"" + Config.getHalProfile() + "\"");
		
		// oauth() relies on the else branch: while the token is not yet valid, its token request
		// is sent with Basic app credentials.
		if (Resource.token != null && Resource.token.isValid()) {
			httpRequest.addHeader("Authorization", "Bearer " + Resource.token.getValue());
		}
		else {
			// For example, "id:secret" encodes to "aWQ6c2VjcmV0". Base64 output is ASCII, so both
			// decodings below give the same string.
			byte[] basic = Base64.encodeBase64((Config.getAppId() + ':' + Config.getAppSecret()).getBytes());
			try {
				httpRequest.addHeader("Authorization", "Basic " + new String(basic, CharsetUtils.get("UTF-8")));
			}
			catch (UnsupportedEncodingException e) {
				httpRequest.addHeader("Authorization", "Basic " + new String(basic));
			}
		}
		// Only POST and PUT build entity-enclosing requests. Passing data with HEAD, DELETE, TRACE
		// or OPTIONS makes this cast throw ClassCastException.
		if (data != null) {
			((HttpEntityEnclosingRequestBase) httpRequest).setEntity(data);
		}
		// Reading the entity here does not empty the request body, because StringEntity and
		// UrlEncodedFormEntity return a fresh stream on each getContent call.
		if (LOGGER.isLoggable(Level.INFO)) {
			LOGGER.info("Attempting to send a request to " + url + " (" +
				method + ")" +
				(data != null ? " with the following data:\n" +
				entityToString(data) : "")
			);
		}
		// Requires the static client created in getRoot. The constructor reads the whole body
		// before the status is checked.
		Resource resource = new Resource(Resource.client.execute(httpRequest));
		CloseableHttpResponse response = resource.getResponse();
		JSONObject body = resource.getBodyAsJson();
		if (LOGGER.isLoggable(Level.INFO)) {
			StatusLine statusLine = response.getStatusLine();
			LOGGER.info("Received a response: " +
				statusLine.getStatusCode() + " " +
				statusLine.getReasonPhrase() + " " +
				statusLine.getProtocolVersion()
			);
			if (body != null) {
				LOGGER.info("Response contains the following body:\n" +
					body.toString(2)
				);
			}
		}
		int statusCode = response.getStatusLine().getStatusCode();
		// A 409 becomes RequestDataException only when the body has both message and code;
		// otherwise it falls through to HttpException.
		if (statusCode == 409 && body != null && body.has("message") && body.has("code")) {
			throw new RequestDataException("Request data is missing or incorrect: " +
				body.getString("message") + " (error code #" + body.getString("code") + ")"
			);			
		}
		else if (statusCode < 200 || statusCode > 299) {
			throw new HttpException("HTTP Error " + statusCode +
				": " + response.getStatusLine().getReasonPhrase()
			);
		}
		return resource;
	}
	
	
	/**
	 * Return root Resource.
	 * 
	 * @return root Resource object
	 * @throws Exception Unauthenticated, unauthorized, bad content response, 
	 *     or unparsable json body
	 * @throws RequestDataException 409 response
	 * @throws HttpException non-20x response
	 * @see Config#entryPoint
	 */
	public static Resource getRoot() throws Exception, RequestDataException, HttpException {
		Config.validate();
		// The client is created only here, so getRoot must run before follow or request.
		if (client == null) client = HttpClients.createDefault();
		oauth();
		return Resource.request(RequestMethod.HTTP_GET, Config.getEntryPoint() + '/');
	}

	/**
	 * Authenticate application against RalroNix API.
	 * 
	 * @throws Exception Unauthenticated, unauthorized, bad content response, 
	 *     or unparsable json body
	 * @throws RequestDataException 409 response
	 * @throws HttpException non-20x response
	 * @see Config#entryPoint
	 */
	protected static void oauth() throws Exception, RequestDataException, HttpException {
		// The first call always fetches a token; later calls fetch again only once it is no longer
		// valid.
		if (Resource.token == null) {
			Resource.token = new Token();
		}
		else if (Resource.token.isValid()) {
			return;
		}
		Map<String,String> data = new HashMap<String,String>();
		data.put("grant_type", "client_credentials");
		data.put("scope", "api");
		// request() does not call oauth(), so this token fetch cannot recurse.
		JSONObject body = request(RequestMethod.HTTP_POST, Config.getEntryPoint() + "/oauth/token", data).getBodyAsJson();
		if (body == null) {
			throw new Exception("Authentication succeeded but the response is empty");
		}
		String value = body.getString("access_token");
		// expires_in is added to Token.getTime() unchanged, so both must use the same unit. For
		// example, 1000 + 3600 gives 4600.
		Long expirationTime = Token.getTime() + body.getLong("expires_in");
		if (LOGGER.isLoggable(Level.INFO)) {
			LOGGER.info("Authentication succeeded. Received token valid until timestamp " +
				expirationTime + "."
			);
		}
		// The token is updated only after both fields parsed; a failure above leaves it unchanged.
		Resource.token.setValue(value);
		Resource.token.setExpirationTime(expirationTime);
	}
	
	
	/**
	 * Convert Map to UrlEncodedFormEntity
	 * 
	 * @return UrlEncodedFormEntity object
	 */
	public static UrlEncodedFormEntity mapToEntity(Map<String,String> data) throws Exception, RequestDataException, HttpException {
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
		// Parameter order follows the map's iteration order, which a HashMap does not fix.
		for (String key : data.keySet()) {
			urlParameters.add(new BasicNameValuePair(key, data.get(key)));
		}
		return new UrlEncodedFormEntity(urlParameters, CharsetUtils.get("UTF-8"));
	}
	
	/**
	 * Convert string to StringEntity
	 * 
	 * @return StringEntity object
	 */
	public static StringEntity stringToEntity(String data) throws RequestDataException, HttpException {
		return new StringEntity(data, ContentType.create("application/x-www-form-urlencoded", "UTF-8"));
	}
	
	/**
	 * Convert JSONObject to StringEntity
	 * 
	 * @return StringEntity object
	 */
	public static StringEntity jsonToEntity(JSONObject data) throws RequestDataException, HttpException {
		return new StringEntity(data.toString(), ContentType.create("application/json", "UTF-8"));
	}
	
	/**
	 * readLine drops line breaks, so "a=1\nb=2" comes back as "a=1b=2".
	 */
	public static String entityToString(HttpEntity entity) throws Exception {
		InputStreamReader isr = new InputStreamReader(entity.getContent(), ContentType.getOrDefault(entity).getCharset());
		BufferedReader br = new BufferedReader(isr);
		StringBuffer sb  = new StringBuffer();
		String s;
		while((s = br.readLine()) != null){
			sb.append(s);
		}
		isr.close();
		return sb.toString();
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		try {
			this.response.close();
		} finally {
			super.finalize();
		}

	}
}
