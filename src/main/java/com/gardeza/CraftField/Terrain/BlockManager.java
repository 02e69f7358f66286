/*
 * Draws one shot's view: a skybox backdrop is painted as a fullscreen quad, then BlockTerrain's
 * grid for that shot is drawn over it with the texture shader. The other public methods pass the
 * shot through to the terrain, and isPrepared also starts generation, so a caller polls it until
 * true before calling render.
 */
package com.gardeza.CraftField.Terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.gardeza.CraftField.Config;
import com.gardeza.CraftField.Debug.ErrorHandler;
import com.gardeza.CraftField.FullscreenQuad;
import com.gardeza.CraftField.GUI.GUI;
import com.gardeza.CraftField.Geometry.GeometryManager;
import com.gardeza.CraftField.Shaders.ShaderManager;
import com.gardeza.CraftField.SkyBox.SkyBoxBlit;
import com.gardeza.CraftField.Util.State;

public class BlockManager extends GeometryManager {

	/**
	 * Six backdrops, loaded from textures/skybox/<i>.jpg; render uses 0 to 3 for the turning
	 * shots, 4 for UP and 5 for DOWN.
	 */
	private Texture backdrop[] = new Texture[6];
	private FullscreenQuad backQuad;
	private Matrix4 transform = new Matrix4();
	private BlockTerrain terrain;
	private ShaderProgram blockShader;
	private ShaderProgram toonShader;

	public BlockManager(BlockTerrain terrain) {
		this.terrain = terrain;
		for (int i = 0; i < 6; ++i) {
			backdrop[i] = new Texture(Gdx.files.internal("textures/skybox/" + i + ".jpg"));
			backdrop[i].setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		}
		backQuad = new FullscreenQuad(null, true, false);

		blockShader = ShaderManager.get().getShader("shaders/TextureFragment.txt", "shaders/TextureVertex.txt");
		toonShader = ShaderManager.get().getShader("shaders/ToonFragment.txt", "shaders/ToonVertex.txt");
	}

	/**
	 * The first call for a shot creates its grid, since generate skips shots that already have
	 * one; later calls report whether that grid is ready.
	 */
	public boolean isPrepared(int shot) {
		terrain.generate(shot);
		return terrain.isPrepared(shot);
	}

	public void saveAndFreeGrid(int shot) {
		terrain.saveAndFreeGrid(shot);
	}

	public boolean needsUpdate(int shot, SkyBoxBlit.Face face) {
		return terrain.needsUpdate(shot, face);
	}

	public void resetUpdate(int shot, SkyBoxBlit.Face face) {
		terrain.resetUpdate(shot, face);
	}

	public void render(int shot, SkyBoxBlit.Face face, PerspectiveCamera camera) {
		// Keeps side in 0 to 3 for negative shots: -3 % 4 is -3, plus 4 gives 1.
		int side = shot;
		side = (side % 4);
		if (side < 0)
			side += 4;
		if (face == SkyBoxBlit.Face.DOWN)
			side = 5;
		else if (face == SkyBoxBlit.Face.UP)
			side = 4;
		// Adding 4 keeps the angle non-negative: shot 2 gives 540 degrees, the same heading as
		// 180, and shot -3 gives 90.
		float angle = (shot % 4 + 4) * 90;
		transform.idt();

		// Read right to left on each vertex: turn -45 degrees, push TERRAIN_OFFSET along z, then
		// swing round Y by the shot angle.
		transform.rotate(Vector3.Y, angle);
		transform.translate(0, 0, Config.get().TERRAIN_OFFSET);
		transform.rotate(Vector3.Y, -45);

		ErrorHandler.exitOnGLError();
		// With depth testing off, no leftover depth value can hide the backdrop quad.
		State.glDisable(GL20.GL_DEPTH_TEST);
		ErrorHandler.exitOnGLError();
		backQuad.render(backdrop[side]);

		State.glClearDepthf(1.0f);
		State.glEnable(GL20.GL_DEPTH_TEST);

		State.glDepthMask(true);
		// Only alpha is writable during this clear. It resets depth and sets alpha to 0.9 but keeps
		// the backdrop's RGB.
		Gdx.graphics.getGL20().glColorMask(false, false, false, true);
		Gdx.graphics.getGL20().glClearColor(0, 0, 0, 0.9f);
		Gdx.graphics.getGL20().glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		Gdx.graphics.getGL20().glColorMask(true, true, true, true);
		Gdx.graphics.getGL20().glDepthFunc(GL20.GL_LEQUAL);

		State.glDisable(GL20.GL_CULL_FACE);

		blockShader.begin();
		// The block texture sheet goes on unit 0 before the terrain draws with this shader.
		GUI.get().sheet.bind(0);
		blockShader.setUniformMatrix("worldTrans", transform);
		blockShader.setUniformMatrix("projTrans", camera.combined);
		blockShader.setUniformf("diffuseColor", 1, 1, 1);
		blockShader.setUniformf("specularColor", 1, 1, 1);
		terrain.render(blockShader, shot);
		blockShader.end();
	}

	@Override
	public void dispose() {
		// clear disposes every grid the terrain still holds.
		super.dispose();
		for (int i = 0; i < 6; ++i) {
			backdrop[i].dispose();
		}
		backQuad.dispose();
		terrain.clear();
	}
}
