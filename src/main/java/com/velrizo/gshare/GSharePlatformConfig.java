/*
 * Settings objects handed to an engine's onCreate. The base class carries only the platform type,
 * and GShareQQPlatform adds an app id.
 */
package com.velrizo.gshare;

/**
 * The settings of each sharing platform.
 */
public class GSharePlatformConfig {
	public static class GSharePlatform {
		private final GSharePlatformType m_platformType;

		public GSharePlatform(GSharePlatformType platformType) {
			m_platformType = platformType;
		}

		public GSharePlatformType getPlatformType() {
			return m_platformType;
		}
	}

	/**
	 * QQ or QZone, with the app id given by Tencent.
	 */
	public static class GShareQQPlatform extends GSharePlatform {
		private final String m_appID;

		/**
		 * The caller supplies the type, so this single class serves both QQ_PLATFORM and
		 * QZONE_PLATFORM.
		 */
		public GShareQQPlatform(GSharePlatformType platformType, String appID) {
			super(platformType);
			m_appID = appID;
		}

		public String getAppID() {
			return m_appID;
		}
	}
}
