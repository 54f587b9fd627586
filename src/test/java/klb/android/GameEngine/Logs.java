/*
 * Turns Robolectric's captured log entries for one tag into a new list of their message strings,
 * so a test can compare what was logged as plain text.
 */
package klb.android.GameEngine;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages written to the Android log under a tag: "GameEngine" for the engine stand-in's
 * calls, "GHome" for the GHome stand-in's answers.
 */
public class Logs {
	public static List<String> of(String tag) {
		List<String> messages = new ArrayList<String>();
		// Only the message text is kept; each entry's priority, throwable and tag are dropped.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}
}
