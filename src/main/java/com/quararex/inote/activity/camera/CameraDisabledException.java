package com.quararex.inote.activity.camera;

/** Thrown when the device's camera has been disabled. */
public class CameraDisabledException extends Exception {
  /**
   * Carries no message or cause; the type alone signals the condition.
   */
  public CameraDisabledException() {
  }
}
