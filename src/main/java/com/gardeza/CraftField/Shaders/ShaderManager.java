/*
 * Caches compiled shader programs in one lazily made instance, keyed by their two file paths.
 * refresh drops the instance so the next get starts an empty cache, while disposeAll frees every
 * cached program and empties the map.
 */
package com.gardeza.CraftField.Shaders;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.ObjectMap;
import com.gardeza.CraftField.Debug.ErrorHandler;

/**
 * Compiles each shader pair once and hands the same program to every caller; callers never dispose
 * what they get, disposeAll does. GL thread only.
 */
public class ShaderManager {
	private static ShaderManager instance;
	private final ObjectMap<String, ShaderProgram> shaders = new ObjectMap<String, ShaderProgram>();

	public static ShaderManager get() {
		if (instance == null) {
			instance = new ShaderManager();
		}
		return instance;
	}

	/**
	 * Forgets the programs of an earlier GL context without disposing them.
	 */
	public static void refresh() {
		instance = null;
	}

	public static void disposeAll() {
		if (instance != null) {
			for (ShaderProgram program : instance.shaders.values()) {
				program.dispose();
			}
			instance.shaders.clear();
		}
	}

	public ShaderProgram getShader(String fragmentPath, String vertexPath) {
		// fragmentPath comes first as a parameter but second in the key, e.g.
		// shaders/SkyBoxVertex.txt|shaders/SkyBoxFragment.txt.
		String key = vertexPath + "|" + fragmentPath;
		ShaderProgram program = shaders.get(key);
		if (program == null) {
			program = new ShaderProgram(Gdx.files.internal(vertexPath), Gdx.files.internal(fragmentPath));
			if (!program.isCompiled()) {
				ErrorHandler.exit(fragmentPath, program);
			}
			shaders.put(key, program);
		}
		return program;
	}
}
