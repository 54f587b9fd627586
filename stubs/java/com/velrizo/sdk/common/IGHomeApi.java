/*
 * Stand-in for the GHome SDK's callback interface (the platform's sign-in, payment and account
 * SDK, which no registry serves). Only what the project calls.
 */
package com.velrizo.sdk.common;

import java.util.Map;

public interface IGHomeApi {
	interface Callback {
		void callback(int code, String msg, Map<String, String> map);
	}
}
