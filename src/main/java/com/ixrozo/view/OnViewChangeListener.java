/*
 * ScrollLayout calls OnViewChange with the clamped index of the page a snap targets, as the snap
 * starts.
 */
package com.ixrozo.view;

/** Told by ScrollLayout which page it moves to. */
public interface OnViewChangeListener {
	void OnViewChange(int view);
}
