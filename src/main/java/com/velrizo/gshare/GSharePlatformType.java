/*
 * The two sharing targets that engines and listeners report on.
 */
package com.velrizo.gshare;

public enum GSharePlatformType {
	QQ_PLATFORM,
	QZONE_PLATFORM
}
