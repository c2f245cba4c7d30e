/*
 * Single-method callback that passes a boolean stop flag to its implementer.
 */
package com.quararex.inote.galley;

public interface StopListener {
    public void setStop(boolean stop);
}
