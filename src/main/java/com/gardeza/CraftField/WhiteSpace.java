package com.gardeza.CraftField;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.gardeza.CraftField.Util.State;

public class WhiteSpace {
	private static WhiteSpace instance;
	private final FrameBuffer whiteFBO;

	public static WhiteSpace get() {
		if (instance == null) instance = new WhiteSpace();
		return instance;
	}

	/**
	 * Drops the instance of an earlier GL context; the next get() makes a new one.
	 */
	public static void refresh() {
		instance = null;
	}

	private WhiteSpace(){
		// A 2x2 framebuffer, used mainly to clear other textures.
		whiteFBO = new FrameBuffer(Pixmap.Format.RGBA8888, 2, 2, false);
		whiteFBO.getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
		clear(whiteFBO.getColorBufferTexture());
	}
	
	public void clear(Texture texture) {
		whiteFBO.begin();
		// Attaches the given texture in place of the buffer's own color target and fills it with
		// opaque white (1,1,1,1).
		Gdx.graphics.getGL20().glFramebufferTexture2D(GL20.GL_FRAMEBUFFER, GL20.GL_COLOR_ATTACHMENT0, GL20.GL_TEXTURE_2D, texture.getTextureObjectHandle(), 0);
		State.glDisable(GL20.GL_DEPTH_TEST);
		State.glDepthMask(false);
		Gdx.graphics.getGL20().glColorMask(true,true,true,true);
		Gdx.graphics.getGL20().glClearColor(1,1 , 1, 1);
		Gdx.graphics.getGL20().glClear(GL20.GL_COLOR_BUFFER_BIT);
		whiteFBO.end();
	}
	public Texture getFBO() {
		return whiteFBO.getColorBufferTexture();
	}
	
	public static void dispose(){
		if (instance != null) {
			instance.whiteFBO.dispose();
			instance = null;
		}
	}
}
