package com.quararex.inote.activity.camera.ui;

/**
 * the exception of out of memory when access the texture
 */
public class GLOutOfMemoryException extends Exception {
}
