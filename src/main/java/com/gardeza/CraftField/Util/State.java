package com.gardeza.CraftField.Util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.IntMap;

/**
 * Caches GL state so a call repeating the cached value issues nothing; clear() resets the enable
 * flags and the depth mask and clear depth to GL's defaults.
 */
public class State {
	private static IntMap<Boolean>states=new IntMap<Boolean>();
	private static int cullface=0;
	private static boolean depthmask=true;
	private static float cleardepth=1;
	public static void clear(){
		states.clear();
		depthmask=true;
		cleardepth=1;
	}
	public static void glDisable(int type){
		// Unknown caps count as enabled here and disabled in glEnable, so the first call for each
		// reaches GL.
		if(states.get(type, true)){
			states.put(type, false);
			Gdx.graphics.getGL20().glDisable(type);
		}
	}
	public static void glEnable(int type){
		if(!states.get(type, false)){
			states.put(type, true);
			Gdx.graphics.getGL20().glEnable(type);
		}
	}
	public static void glCullFace(int type){
		if(cullface!=type){
			cullface=type;
			Gdx.graphics.getGL20().glCullFace(type);
		}
	}
	public static void glDepthMask(boolean type){
		if(depthmask!=type){
			depthmask=type;
			Gdx.graphics.getGL20().glDepthMask(depthmask);
		}
	}
	public static void glClearDepthf(float type){
		if(cleardepth!=type){
			cleardepth=type;
			Gdx.graphics.getGL20().glClearDepthf(type);
		}
	}
}
