/*
 * Opens a 1280 by 720 LWJGL window titled Craft Field and runs CanvasLand in it with keyboard
 * control.
 */
package com.gardeza.CraftField;

import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.gardeza.CraftField.GameControllers.KeyBoardController;

/**
 * Starts the game in a desktop window, played with the keyboard.
 */
public class DesktopLauncher {
	public static void main(String[] args) {
		LwjglApplicationConfiguration cfg = new LwjglApplicationConfiguration();
		cfg.title = "Craft Field";
		// libGDX ShaderProgram, used through ShaderManager, needs a GL20 context.
		cfg.useGL20 = true;
		cfg.width = 1280;
		cfg.height = 720;
		new LwjglApplication(new CanvasLand(new KeyBoardController(), false), cfg);
	}
}
