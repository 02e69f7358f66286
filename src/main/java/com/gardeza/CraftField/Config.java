/*
 * Holds the game's tunable settings in one lazily created instance: get builds it on first use,
 * and refresh drops it so the next get builds a new one with these defaults. Some fields, such as
 * ENABLE_ZOOM, are overwritten while the game runs.
 */
package com.gardeza.CraftField;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

public class Config {
	public final static short VERSION = 1;
	public String GAME_NAME = "preview";
	public int SAVE_WIDTH = 256;
	public int SAVE_HEIGHT = 256;
	public float FOV = 75f;
	public float FAR = 100f;
	public float NEAR = 0.1f;

	public boolean ENABLE_ERROR_HANDLER = true;
	public double TERRAIN_NOISEX = 0.8;
	public double TERRAIN_NOISEZ = 0.2;

	public double TERRAIN2_NOISEX = 0.003;
	public double TERRAIN2_NOISEZ = 0.003;

	public int DEPTH_NOISE = 3;
	public static final short GRID_SIZE = 50;
	public short BUFFER_SIZE_READING = 3;
	public int MAX_BLOCK_SIZE = 62500;
	public int SIDE_SIZE = 6 * 6;
	/**
	 * Field initialisers run top to bottom, so this uses the MAX_BLOCK_SIZE above: 62500 * 3 * 6 =
	 * 1,125,000. MAX_FLOAT_SIZE below is six times that, 6,750,000.
	 */
	public int MAX_VERTEX_SIZE = MAX_BLOCK_SIZE * 3 * 6;

	public int MAX_FLOAT_SIZE = MAX_VERTEX_SIZE * 6;

	public float TERRAIN_OFFSET = -0.05f;

	public float SHADE = 0.3f;
	public float SHADE_VALUE_DEFAULT = 2f;
	public float SHADE_VALUE_BOTTOM = 0.9f;
	public float SHADE_VALUE_SIDE = 0.9f;

	public int UVSLICES = 8;
	public float ROTATION_SPEED = 50f;

	public float CLIMBSPEED = 8f;
	public float JUMPSPEED = 30f;

	public float DEFLATE_TIME = 0.2f;
	public float MOVE_DEPTH_SPEED = 10f;

	public float MOVE_HORI_SPEED = 3000f;
	public float MAX_ROTATION_SPEED = 90;

	public float JUMP_SOUND = 20f;

	public float INTRO_SPEED = 10f;

	public float MENU_CURSOR_SPEED = 600f;
	public float CURSOR_OFFSET_Y = 50;
	public float MENU_PRESS_WAIT = 0.5f;

	public boolean ENABLE_ZOOM = true;

	/**
	 * The font is loaded from internal files when the instance is built, so the first get has to
	 * come after libGDX has set up Gdx.files.
	 */
	public BitmapFont FONT = new BitmapFont(
			Gdx.files.internal("font/Confidel-32.fnt"));
	


	private static Config instance;

	public static Config get() {
		if (instance == null) {
			instance = new Config();
		}
		// The font scale is reset to 1.3 on every call, not only on creation.
		instance.FONT.setScale(1.3f);
		return instance;
	}
	
	public static void refresh(){

		instance=null;
	}

}
