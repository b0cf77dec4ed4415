/*
 * Times named tasks in wall-clock milliseconds kept in one static map shared by all callers. start
 * records the current time for a task id; stop returns the elapsed time and, when given a
 * description, logs it through TelroVikLogger. While disabled, nothing is recorded and stop
 * returns -1.
 */
package com.telrovik.android.utils;

import java.util.HashMap;
import java.util.Map;

public class StopWatch {
	private static boolean enabled = true;

	private static Map<String, Long> startTimeByTaskName = new HashMap<String, Long>();

	public static void setEnabled(boolean enabled) {
		StopWatch.enabled = enabled;
		if (!enabled) {
			// Dropping pending starts means that after re-enabling, no interval spans the disabled
			// period.
			startTimeByTaskName.clear();
		}
	}

	public static void start(String taskId) {
		if (enabled) {
			long startTime = System.currentTimeMillis();
			// Starting an id again overwrites its earlier start time.
			startTimeByTaskName.put(taskId, startTime);
		}
	}

	/**
	 * The start entry stays in the map, so repeated stops measure from the same start; the method
	 * also returns -1 for an id that was never started.
	 */
	public static long stop(String taskId, String description) {
		if (!enabled) {
			return -1;
		}

		long endTime = System.currentTimeMillis();
		Long startTime = startTimeByTaskName.get(taskId);
		if (startTime == null) {
			// forgot to start the task?
			return -1;
		}

		long interval = endTime - startTime;

		if (description != null) {
			TelroVikLogger.debug("%%%%% " + description + " in "
					+ interval + " milliseconds %%%%%");
		}

		return interval;
	}
}
