/*
 * Share events, each naming its platform type so that one listener can serve both platforms.
 */
package com.velrizo.gshare.listener;

import com.velrizo.gshare.GSharePlatformType;

public interface GShareListener {
	void onOpen(GSharePlatformType platformType);

	void onComplete(GSharePlatformType platformType);

	void onCancel(GSharePlatformType platformType);

	void onError(GSharePlatformType platformType, String message);
}
