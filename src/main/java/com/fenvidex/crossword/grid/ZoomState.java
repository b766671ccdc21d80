package com.fenvidex.crossword.grid;

import android.graphics.Rect;

/** Zoom and pan state of a CrosswordView. */
public class ZoomState {
	public Rect bounds;
	public int viewLeft;
	public int viewTop;
	/** Screen position of the last touch. */
	public float focusX;
	public float focusY;
	/** Finger travel since the touch went down, while panning. */
	public float dragX;
	public float dragY;
	public boolean pinching;
	public float scale;
	/** Distance between the two fingers at the last pinch step. */
	public float lastSpan;
	/** Set when one finger of a pinch lifts, so the other doesn't pan until the gesture ends. */
	public boolean ignoreMove;

	public ZoomState(Rect bounds, int viewLeft, int viewTop, float focusX, float focusY,
			float dragX, float dragY, boolean pinching, float scale) {
		this.bounds = bounds;
		this.viewLeft = viewLeft;
		this.viewTop = viewTop;
		this.focusX = focusX;
		this.focusY = focusY;
		this.dragX = dragX;
		this.dragY = dragY;
		this.pinching = pinching;
		this.scale = scale;
	}
}
