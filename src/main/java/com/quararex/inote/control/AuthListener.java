/*
 * Single callback asking the implementer to reset its authentication state.
 */
package com.quararex.inote.control;

public interface AuthListener {

	public void resetAuth();
}
