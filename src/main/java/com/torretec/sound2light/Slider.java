/*
 * A horizontal slider that maps the pixel span from x to x+width linearly onto the integer range
 * from start to end. setValue turns a touch x into a clamped value, and drawX turns the value back
 * into the knob's pixel position.
 */
package com.torretec.sound2light;

public class Slider {
	private int x, y, end, start, width;
	public int value;
	private boolean visible;
	private String name;

	public Slider(int x, int y, int width, int start, int end, int value,
			boolean visible, String name) {
		this.x = x;
		this.y = y;
		this.end = end;
		this.value = value;
		this.visible = visible;
		this.start = start;
		this.width = width;
		this.name = name;
	}

	/**
	 * This is the same mapping as drawX but with integer arithmetic.
	 */
	public int getDrawPosition() {
		int r = width * (value - start) / (end - start);
		return x + r;
	}

	public int getWidth() {
		return width;
	}

	public int getDrawWidth() {
		return x+width;
	}

	public int getX() {
		return x;
	}

	public String getName() {
		return name;
	}

	public int getY() {
		return y;
	}

	public int getStart() {
		return start;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getEnd() {
		return end;
	}

	public void setValue(int val) {

		// For example, with x 100, width 800 and range 0 to 500, a touch at 500 gives 400*500/800
		// = 250. Touches off the track clamp to start or end.
		value = start + (val - x) * (end - start) / width;

		if (value < start) {
			value = start;
		} else if (value > end) {
			value = end;
		}
	}
	
	/**
	 * With width 800, range 2 to 20 and value 10, the ratio is about 44.4, so the knob sits about
	 * 355 px right of x.
	 */
	public int drawX(){
		float ratio = (float) width / (end-start);
		return (int)(x + ratio * (value - start));
	}

}
