/*
 * Pushes a message either to one user id or without a target.
 */
package com.bradevan.safe.service;

public interface PushRmiService {

    public void push(String uid,String msg);

    public void push(String msg);

}
