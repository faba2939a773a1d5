/*
 * Tallies a batch operation, counting successes as a plain counter and recording failures as
 * messages keyed by object key.
 */
package com.ca.portal.uidata;

import java.util.HashMap;

public class MultipleOperationResult {
	
	public static final String NAME = "MultipleOperationResult";

	int sucessfulCount;
	
	HashMap failedOperations;
	
	public MultipleOperationResult() {
		failedOperations = new HashMap();
		sucessfulCount = 0;
	}
	
	public void addError(long key, String message) {
		Long l = new Long(key);
		// A repeated key replaces its earlier message, so getErrorCount counts distinct failed
		// keys.
		failedOperations.put(l, message);
	}
	
	public int getErrorCount() {
		return failedOperations.size();
	}
	
	public String getError(long key) {
		Long l = new Long(key);
		// Returns null when no error was recorded for the key.
		return (String) failedOperations.get(l);
	}
	
	
	public void incrementSucessCount() {
		sucessfulCount++;
	}
	
	public int getSucessCount() {
		return sucessfulCount;
	}
}
