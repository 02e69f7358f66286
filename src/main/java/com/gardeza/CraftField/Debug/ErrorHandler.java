/*
 * Static debug helpers. show forwards text to the Popup set through setPopup and does nothing
 * while none is set. The exit variant that takes a shader prints the shader's description and log
 * to standard error, then delegates to exit(String).
 */
package com.gardeza.CraftField.Debug;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.gardeza.CraftField.Config;

public class ErrorHandler {
	public static final boolean isDebug = false;
	public static Popup popup = null;
	public static void setPopup(Popup popup) { ErrorHandler.popup = popup; }

    public static void show(String text) {
	    if (popup != null) {
            popup.show(text);
        }
    }
	
	// call it after gdx methods for debugging
	public static void exitOnGLError() {
		if (Config.get().ENABLE_ERROR_HANDLER) {
			// glGetError returns one pending error code and clears it, so an error raised by any
			// earlier GL call is also reported here.
			int value = Gdx.gl.glGetError();
			if (value != GL20.GL_NO_ERROR) {
				exit("OpenGL" + value);
			}
		}
	}
	
	// print error message with shader details
	public static void exit(String name, ShaderProgram shader) {
		System.err.println("Canvasland: CL-ERROR - " + name);
		System.err.println("Canvasland: CL-ERROR - " + shader.toString());
		System.err.println("Canvasland: CL-ERROR - " + shader.getLog());
		exit(name);
	}
	
	public static void exit(String name) {
	}

	public static void log(String text) {
        System.out.println("Canvasland: CL-ERROR - " + text);
	}
}
