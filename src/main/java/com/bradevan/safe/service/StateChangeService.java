package com.bradevan.safe.service;

import java.util.HashMap;

/**
 * Input and result are both untyped String-keyed maps, so callers must agree on key names.
 */
public interface StateChangeService {
	/*
	 * change State of board
	 * */
	public HashMap<String, Object> changeBoardState(HashMap<String, Object> params);
}
