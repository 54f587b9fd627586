/*
 * Events of one upgrade in the order UpgradeUtility raises them: the check result, then download
 * start, progress and finish, and, after a good download, the MD5 check start and finish.
 */
package com.ralbelio.gameplus.upgrade;

/**
 * What UpgradeUtility tells of an upgrade check, download and MD5 check.
 */
public interface UpgradeCallback {
	/**
	 * @param resultCode 0: no update, 1: update ("<version>:<download address>"), else an error code
	 */
	void onUpgradeInfoResult(int resultCode, String packageInfo);

	void onDownloadStart();

	/**
	 * total is the server's content length, or the package size from the check when the server
	 * sends none.
	 */
	void onDownloadChange(long complete, long total);

	void onDownloadFinish(boolean result, String message);

	void onDownloadCancel();

	void onResetDownload(String message);

	void onMD5CheckStart();

	void onMD5CheckFinish(boolean isCorrect, String debugMessage);

	void onError(String message);
}
