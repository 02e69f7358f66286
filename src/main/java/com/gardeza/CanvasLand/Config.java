/*
 * Holds the game's tunable settings as static fields that other classes read and sometimes
 * overwrite; CanvasLand resets ENABLE_ZOOM every frame.
 */
package com.gardeza.CanvasLand;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

public class Config {
	public static String GAME_NAME = "preview";
	public static int SAVE_WIDTH = 512;
	public static int SAVE_HEIGHT = 512;
	public static float FOV = 75f;
	public static float FAR = 100f;
	public static float NEAR = 0.1f;
	public static boolean ENABLE_ERROR_HANDLER = true;
	
	public static double TERRAIN_NOISEX = 0.8;
	public static double TERRAIN_NOISEZ = 0.2;
	public static double TERRAIN2_NOISEX = 0.003;
	public static double TERRAIN2_NOISEZ = 0.003;
	
	public static int DEPTH_NOISE = 3;
	
	public static short BUFFER_SIZE_READING = 3;
	public static short GRID_SIZE = 64;
	/**
	 * Derived sizes rely on declaration order, with GRID_SIZE set first. With GRID_SIZE 64,
	 * MAX_BLOCK_SIZE is 64*64*64/2 = 131072, MAX_VERTEX_SIZE is 131072*18 = 2359296 and
	 * MAX_FLOAT_SIZE is 2359296*6 = 14155776.
	 */
	public static int MAX_BLOCK_SIZE = GRID_SIZE*GRID_SIZE*GRID_SIZE/2;
	public static int SIDE_SIZE = 36;
	public static int MAX_VERTEX_SIZE = MAX_BLOCK_SIZE * 3 * 6;
	public static int MAX_FLOAT_SIZE = MAX_VERTEX_SIZE * 6;
	
	public static float TERRAIN_OFFSET = -0.05f;
	
	public static float SHADE = 0.3f;
	public static float SHADE_VALUE_DEFAULT = 2f;
	public static float SHADE_VALUE_BOTTOM = 0.9f;
	public static float SHADE_VALUE_SIDE = 0.9f;
	
	public static int UVSLICES = 8;
	
	public static float ROTATION_SPEED = 50;
	public static float CLIMBSPEED = 8f;
	public static float JUMPSPEED = 30f;
	public static float DEFLATE_TIME = 0.2f;
	public static float MOVE_DEPTH_SPEED = 10f;
	
	public static float MOVE_HORI_SPEED = 3000f;
	
	public static float MAX_ROTATION_SPEED = 90f;
	
	public static float JUMP_SOUND = 20f;
	public static float INTRO_SPEED = 10f;
	public static float MENU_CURSOR_SPEED = 600f;
	public static float CURSOR_OFFSET_Y = 50f;
	
	public static float MENU_PRESS_WAIT = 0.5f;
	public static boolean ENABLE_ZOOM = true;
	
	
	/**
	 * The font loads when Config is first initialized, so Config must not be touched before
	 * libGDX's file system is ready.
	 */
	public static BitmapFont FONT = new BitmapFont(Gdx.files.internal("font/KaushanScript-Regular-32.fnt"));
}
