/*
 * Tells whether an ALM sync holds a board's lock in this process, using a concurrent set of board
 * ids.
 */
package com.bradevan.safe.utils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SystemVarsUtils {

	/** Ids of the boards whose ALM sync is running in this process. */
	private static final Set<String> SYNC_LOCKED_BOARDS = ConcurrentHashMap.newKeySet();

	/** Whether a sync holds the lock of the given board. */
	public static boolean chkLockSync(String boardId) {
		// The null check comes first because the concurrent set throws on a null lookup.
		return boardId != null && SYNC_LOCKED_BOARDS.contains(boardId);
	}
}
