/*
 * Start and end outcomes of a recording; a successful end gives the file path.
 */
package com.velrizo.gshare.listener;

public interface GShareRecordListener {
	void onStartRecordSuccess();

	void onStartRecordFailed(String message);

	void onEndRecordSuccess(String path);

	void onEndRecordFailed(String message);
}
