/*
 * Reports the seconds elapsed since construction, as wall-clock milliseconds divided by 1000.0.
 */
package com.bradevan.safe.persistence.entity;

public class Stopwatch extends BaseEntity {


	private long startTime = System.currentTimeMillis();
	
	public double getElapsedTime() {
		long endTime = System.currentTimeMillis();
	    return (endTime-startTime)/1000.0; 
	}
}
