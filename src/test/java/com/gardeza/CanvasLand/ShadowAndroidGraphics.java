/*
 * Robolectric shadow that makes AndroidGraphics report GL 2.0 support, so the activity's game view
 * can be built in tests.
 */
package com.gardeza.CanvasLand;

import com.badlogic.gdx.backends.android.AndroidGraphics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the device's GL check: Robolectric has no EGL. */
@Implements(AndroidGraphics.class)
public class ShadowAndroidGraphics {
	@Implementation
	protected boolean checkGL20() {
		return true;
	}
}
