/*
 * Keeps a shared frame clock: tick counts frames and adds raw delta, wrapping time at 1000
 * seconds, and getDelta returns 0 while emptyDelta is set.
 */
package com.gardeza.CraftField;

import com.badlogic.gdx.Gdx;

public class Time {
	public static boolean emptyDelta = true;
	public static float time = 0;
	public static long ticks = 0;
	
	public static float getTime(){
		return time;
	}
	
	public static void tick(){
		ticks++;
		time+=Gdx.graphics.getRawDeltaTime();
		time%=1000;
	}
	
	public static float getDelta(){
		return emptyDelta ? 0 : Gdx.graphics.getRawDeltaTime();
	}
	public static long getTicks() {
		return ticks;
	}
}
