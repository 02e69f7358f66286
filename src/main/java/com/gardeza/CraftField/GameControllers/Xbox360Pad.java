/*
 * Recognises Xbox 360 pads by their reported name and maps the d-pad's left and right to POV
 * directions.
 */
package com.gardeza.CraftField.GameControllers;

import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.PovDirection;

/**
 * Recognises Xbox 360 pads by name and names their d-pad directions.
 */
public class Xbox360Pad {
	public static final PovDirection BUTTON_DPAD_LEFT = PovDirection.west;
	public static final PovDirection BUTTON_DPAD_RIGHT = PovDirection.east;

	public static boolean isXboxController(Controller controller) {
		// A controller without a name counts as not Xbox instead of failing.
		if (controller == null || controller.getName() == null) {
			return false;
		}
		String name = controller.getName().toLowerCase();
		return name.contains("xbox") || name.contains("x-box");
	}
}
