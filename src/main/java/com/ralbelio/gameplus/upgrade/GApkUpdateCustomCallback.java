/*
 * Receives one of three check outcomes for the game: no update, an update with its address and
 * whole-megabyte size, or an error.
 */
package com.ralbelio.gameplus.upgrade;

/**
 * The game's own update callback, told by AutoUpgradeCallback.
 */
public interface GApkUpdateCustomCallback {
	void onNotNeedUpate();

	void onNeedUpate(String url, int sizeInM);

	void onUpdateError(int code, String message);
}
