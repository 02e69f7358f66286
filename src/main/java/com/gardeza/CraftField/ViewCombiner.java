/*
 * Draws the sky box and the geometry each into its own off-screen buffer, then blends them on
 * screen with a vertically flipped quad and the blit shader. initFBOs must run before
 * renderCombination and again on every resize, since it frees and recreates both buffers.
 */
package com.gardeza.CraftField;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.gardeza.CraftField.Geometry.GeometryManager;
import com.gardeza.CraftField.Shaders.ShaderManager;
import com.gardeza.CraftField.SkyBox.SkyBox;

public class ViewCombiner {
	private FrameBuffer geoFBO;
	private FrameBuffer skyboxFBO;
	private final PerspectiveCamera camera;
	private final SkyBox skybox;
	private GeometryManager geometry;
	private final FullscreenQuad quad;
	
	public ViewCombiner(GeometryManager geometry, SkyBox skybox, PerspectiveCamera camera) {
		this.camera = camera;
		this.skybox = skybox;
		this.geometry = geometry;
		ShaderProgram blit_shader = ShaderManager.get().getShader("shaders/BlitFragment.txt", "shaders/BlitVertex.txt");
		quad = new FullscreenQuad(blit_shader,true,false);
	}
	
	public void initFBOs(int width, int height) {
		disposeFBOs();
		// Only the geometry buffer gets a depth buffer; the sky box pass draws without one.
		geoFBO = new FrameBuffer(Pixmap.Format.RGBA8888, width, height, true);
		geoFBO.getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
		
		skyboxFBO = new FrameBuffer(Pixmap.Format.RGBA8888, width, height, false);
		skyboxFBO.getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
	}
	
	private void renderFBOs() {	
		skyboxFBO.begin();
		skybox.render(camera);
		skyboxFBO.end();
		geoFBO.begin();
		geometry.render(camera);
		geoFBO.end();
	}
	
	public void renderCombination() {
		renderFBOs();
		// The sky box image goes to texture0 and the geometry image to texture1 of the blit
		// shader.
		quad.render(skyboxFBO.getColorBufferTexture(), geoFBO.getColorBufferTexture());
	}
	
	public void disposeFBOs() {
		if (geoFBO != null) geoFBO.dispose();
		if (skyboxFBO != null) skyboxFBO.dispose();
	}
	
	public void dispose() {
		disposeFBOs();
		quad.dispose();
	}
}
