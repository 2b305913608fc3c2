package com.ralronix;

import java.util.logging.Logger;

/**
 * The client's settings, shared by every Resource. Set them before calling
 * {@link Resource#getRoot()}.
 */
public class Config {
	private static final Logger LOGGER = Logger.getLogger("com.ralronix");

	/**
	 * Base URL of the API, without a trailing slash (e.g. "https://api.example.com").
	 */
	protected static String entryPoint;

	protected static String appId;

	protected static String appSecret;

	/**
	 * HAL profile sent in every request's Accept header.
	 */
	protected static String halProfile;

	/**
	 * @return the logger every Resource logs to
	 */
	public static Logger getLogger() {
		return LOGGER;
	}

	/**
	 * Check that every setting the requests read is set.
	 * 
	 * @throws Exception naming the first setting that is unset
	 */
	public static void validate() throws Exception {
		String[][] settings = {
			{"entryPoint", Config.entryPoint},
			{"appId", Config.appId},
			{"appSecret", Config.appSecret},
			{"halProfile", Config.halProfile}
		};
		for (String[] setting : settings) {
			if (setting[1] == null || setting[1].isEmpty()) {
				throw new Exception("Config." + setting[0] + " is not set");
			}
		}
	}

	/**
	 * @return base URL of the API
	 */
	public static String getEntryPoint() {
		return Config.entryPoint;
	}

	/**
	 * @param entryPoint base URL of the API, without a trailing slash
	 */
	public static void setEntryPoint(String entryPoint) {
		Config.entryPoint = entryPoint;
	}

	/**
	 * @return the application's OAuth client id
	 */
	public static String getAppId() {
		return Config.appId;
	}

	/**
	 * @param appId the application's OAuth client id
	 */
	public static void setAppId(String appId) {
		Config.appId = appId;
	}

	/**
	 * @return the application's OAuth client secret
	 */
	public static String getAppSecret() {
		return Config.appSecret;
	}

	/**
	 * @param appSecret the application's OAuth client secret
	 */
	public static void setAppSecret(String appSecret) {
		Config.appSecret = appSecret;
	}

	/**
	 * @return the HAL profile sent in the Accept header
	 */
	public static String getHalProfile() {
		return Config.halProfile;
	}

	/**
	 * @param halProfile the HAL profile sent in the Accept header
	 */
	public static void setHalProfile(String halProfile) {
		Config.halProfile = halProfile;
	}
}
