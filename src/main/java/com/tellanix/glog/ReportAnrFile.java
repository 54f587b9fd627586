/*
 * Pulls the newest not-yet-reported ANR block for packageName out of the system trace file.
 * getAnrContent runs cat on the trace path and passes its output to FilterFileContent.
 * FilterFileContent keeps the matching block's lines and records that block's header in the "anr"
 * preferences so it is not returned twice.
 */
package com.tellanix.glog;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ReportAnrFile {

	/**
	 * Static, so every instance shares it; if exec throws, getAnrContent returns whatever an
	 * earlier call stored.
	 */
	private static String anrContent = "";
	private Context context;
	private String packageName;
	
	public ReportAnrFile(Context context, String packageName) {
		this.context = context;
		this.packageName = packageName;
	}
	
	private String FilterFileContent(InputStreamReader reader) {

		String result = "";
		try {

			BufferedReader input = new BufferedReader(reader);
			List<String> anrList = new ArrayList<String>();
			boolean inMyPid = false;

			String line = "";
			String lastline = "";
			while (true) {
				line = input.readLine();
				if (line == null)
					break;

				if (("Cmd line: " + packageName).equals(line)) {

					// lastline is the header just above "Cmd line:"; if it equals the saved "time"
					// value, scanning stops with nothing collected.
					if (lastline.equals(context.getSharedPreferences("anr", Context.MODE_PRIVATE).getString("time", ""))) {
						break;
					}

					anrList.add(lastline);

					SharedPreferences.Editor editor = context.getSharedPreferences("anr", Context.MODE_PRIVATE).edit();
					editor.putString("time", lastline);
					editor.commit();

					inMyPid = true;
				}

				if (inMyPid) {
					anrList.add(line);
					// Collection stops at the first end marker, so at most one block is returned.
					if (line.startsWith("----- end")) {
						break;
					}
				}
				lastline = line;
			}

			input.close();

			if (anrList.size() > 0) {
				for (int i = 0; i < anrList.size(); i++) {
					// Each line gets a leading CRLF, so a non-empty result starts with a line
					// break.
					result += "\r\n"+ anrList.get(i);
				}
			}

		} catch (Exception e) {
			System.out.println("操作出错");
			e.printStackTrace();
		}

		return result;
	}

	public String getAnrContent() {

		Process process = null;
		try {
			process = Runtime.getRuntime().exec("cat /data/anr/traces.txt");

			anrContent = FilterFileContent(new InputStreamReader(process.getInputStream()));

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (process != null)
				process.destroy();
		}
		return anrContent;
	}
}
