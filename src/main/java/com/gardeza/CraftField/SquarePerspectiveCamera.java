/*
 * A PerspectiveCamera whose one-argument project maps into its own viewport size instead of the
 * window's.
 */
package com.gardeza.CraftField;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector3;

/**
 * A perspective camera for the square sky box captures: it projects into its own viewport, not
 * the screen.
 */
public class SquarePerspectiveCamera extends PerspectiveCamera {

	public SquarePerspectiveCamera(float fieldOfView, float viewportWidth, float viewportHeight) {
		super(fieldOfView, viewportWidth, viewportHeight);
	}

	@Override
	public void project(Vector3 vec) {
		// With the viewport at origin (0, 0), projected points fall in 0..viewportWidth by
		// 0..viewportHeight.
		project(vec, 0, 0, viewportWidth, viewportHeight);
	}
}
