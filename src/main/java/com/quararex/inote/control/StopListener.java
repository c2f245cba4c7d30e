/*
 * Single no-argument stop callback for components that can be told to stop.
 */
package com.quararex.inote.control;

public interface StopListener {

	public void stop();

}
