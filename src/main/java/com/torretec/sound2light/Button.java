/*
 * A toggleable on-screen button that keeps a position, an enabled flag and a visibility flag. The
 * enabled flag picks which of its two bitmaps is drawn, and its size is taken from the "on"
 * bitmap.
 */
package com.torretec.sound2light;

import android.graphics.Bitmap;

public class Button {
	public Bitmap on;
	public Bitmap off;
	private int x;
	private int y;
	private int width;
	private int height;
	private boolean enabled;
	private boolean visible;

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void flip() {
		enabled = !enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Hit testing uses the on bitmap's size even while the off bitmap is drawn. A new button
	 * always starts visible.
	 */
	public Button(int X, int Y, boolean enabled, Bitmap on, Bitmap off) {
		this.enabled = enabled;
		x = X;
		y = Y;
		width = on.getWidth();
		height = on.getHeight();
		visible = true;
		this.on = on;
		this.off = off;
	}
}
