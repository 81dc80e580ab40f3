/*
 * Calls read until it answers with a non-empty string or five seconds pass, idling the main looper
 * between tries so posted callbacks can run; on timeout the last, empty answer is returned.
 */
package com.altenor.MemorySeeker;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLooper;

/** Polls, for a bounded time, the answer a bridge leaves for the game's scripts. */
public final class Answers {

	public static String await(Callable<String> read) throws Exception {
		long deadline = System.currentTimeMillis() + 5000;
		String answer = read.call();
		while (answer.isEmpty() && System.currentTimeMillis() < deadline) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
			answer = read.call();
		}
		return answer;
	}
}
