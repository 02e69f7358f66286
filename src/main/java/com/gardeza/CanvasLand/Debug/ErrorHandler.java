/*
 * Reports errors on the console, and every exit path ends the process with status -1. The GL check
 * reads one pending error code, and only when Config.ENABLE_ERROR_HANDLER is set.
 */
package com.gardeza.CanvasLand.Debug;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.gardeza.CanvasLand.Config;

public class ErrorHandler {
    public static void exitOnGLError(String errorMessage) {
        if (Config.ENABLE_ERROR_HANDLER) {
            int errorValue = Gdx.gl.glGetError();
            if (errorValue != GL20.GL_NO_ERROR) {
                System.err.println("Canvasland: ERROR - " + errorValue);
                System.exit(-1);
            }
        }
    }

    /**
     * Prints the shader's string form and its log after the message, so the shader log is visible
     * before the process ends.
     */
    public static void exit(String errorMessage, ShaderProgram shader) {
        System.err.println("Canvasland: CL-ERROR - " + errorMessage);
        System.err.println("Canvasland: CL-ERROR - " + shader.toString());
        System.err.println("Canvasland: CL-ERROR - " + shader.getLog());
        System.exit(-1);
    }

    public static void exit(String errorMessage) {
        System.out.println("Canvasland: CL-ERROR - ASSERT - " + errorMessage);
        System.exit(-1);
    }

    public static void log(String errorMessage) {
        System.out.println("Canvasland: CL-ERROR - " + errorMessage);
    }

}
