package com.gardeza.CanvasLand;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
