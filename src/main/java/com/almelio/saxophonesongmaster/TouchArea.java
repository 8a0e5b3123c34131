/*
 * Holds one rectangular hit region parsed from decimal strings, with an id and an order value, and
 * turns it into an Android Rect; segment always starts at 0.
 */
package com.almelio.saxophonesongmaster;

import android.graphics.Rect;

class TouchArea {
	int id;
	int left;
	int top;
	int right;
	int bottom;
	int segment;
	int order;

	public TouchArea(String id, String left, String top, String right, String bottom,
			String order) {
		this.id = Integer.parseInt(id);
		this.left = Integer.parseInt(left);
		this.top = Integer.parseInt(top);
		this.right = Integer.parseInt(right);
		this.bottom = Integer.parseInt(bottom);
		segment = 0;
		this.order = Integer.parseInt(order);
	}

	Rect toRect() {
		return new Rect(left, top, right, bottom);
	}

	int getId() {
		return id;
	}
}
