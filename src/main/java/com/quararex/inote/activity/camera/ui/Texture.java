package com.quararex.inote.activity.camera.ui;

/**
 * Something drawable through a GLRootView at x, y, or into a given width and height.
 */
interface Texture {

	/**
	 * draw the texture to the buffer
	 * 
	 * @param root
	 * @param x
	 * @param y
	 */
	public void draw(GLRootView root, int x, int y);

	/**
	 * draw the texture to the buffer
	 * 
	 * @param root
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	public void draw(GLRootView root, int x, int y, int width, int height);

}
