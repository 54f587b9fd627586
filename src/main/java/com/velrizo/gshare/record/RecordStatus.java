/*
 * Recording states, with ordinals 0 IDLE, 1 RECORDING and 2 STOPRECORDING.
 */
package com.velrizo.gshare.record;

/**
 * GRecordEngine.getRecordStatus gives the ordinal, so the order stays.
 */
public enum RecordStatus {
	IDLE,
	RECORDING,
	STOPRECORDING
}
