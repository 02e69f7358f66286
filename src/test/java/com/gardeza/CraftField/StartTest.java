/*
 * Boots the game with Game.start and hands each group of checks to Game.gl as a Callable, whose
 * assertions fail the test. The first test lets 30 frames run, then checks that no GL error is
 * pending, that every shader pair compiles, that the skybox faces around the intro's front shot
 * exist, and that both menu labels can be found. The second test checks that WhiteSpace clears a
 * texture to white and that State.clear lets a depth-mask call reach GL.
 */
package com.gardeza.CraftField;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.ScreenUtils;
import com.gardeza.CraftField.Shaders.ShaderManager;
import com.gardeza.CraftField.Util.State;

public class StartTest {
	/**
	 * The first name picks the fragment file and the second the vertex file, so {"ObjectTexture",
	 * "Object"} loads shaders/ObjectTextureFragment.txt with shaders/ObjectVertex.txt.
	 */
	private static final String[][] SHADERS = { { "Plain", "Plain" }, { "Blit", "Blit" }, { "Cut", "Cut" },
			{ "Texture", "Texture" }, { "Toon", "Toon" }, { "ObjectTexture", "Object" }, { "SkyBox", "SkyBox" } };

	@Test
	public void theIntroFillsTheSkyBoxUnderTheMainMenu() {
		final CanvasLand game = Game.start();
		Game.frames(30);
		Game.gl(new Callable<Void>() {
			public Void call() {
				assertEquals("GL error", GL20.GL_NO_ERROR, Gdx.gl.glGetError());
				for (String[] pair : SHADERS) {
					assertTrue(pair[0], ShaderManager.get()
							.getShader("shaders/" + pair[0] + "Fragment.txt", "shaders/" + pair[1] + "Vertex.txt").isCompiled());
				}
				// The intro's shot and both neighbours are in the sides, and the caps are built.
				int shot = game.intro.getFrontShot();
				for (int i = -1; i <= 1; i++) {
					// The double modulo keeps the face index in 0..3 for negative sums, so shot 0
					// with i = -1 gives ((-1 % 4) + 4) % 4 = 3.
					assertNotNull("side of shot " + (shot + i), game.skybox.getCubemapTextures(((shot + i) % 4 + 4) % 4));
				}
				assertNotNull("up", game.skybox.getCubemapTextures(4));
				assertNotNull("down", game.skybox.getCubemapTextures(5));
				assertNotNull(Game.find("New game"));
				assertNotNull(Game.find("Start new game"));
				return null;
			}
		});
	}

	@Test
	public void whiteSpaceWipesWhiteAndDepthWritesGoOffFromGLsDefaults() {
		Game.start();
		Game.gl(new Callable<Void>() {
			public Void call() {
				FrameBuffer fbo = new FrameBuffer(Pixmap.Format.RGBA8888, 2, 2, false);
				WhiteSpace.get().clear(fbo.getColorBufferTexture());
				fbo.begin();
				byte[] pixels = ScreenUtils.getFrameBufferPixels(0, 0, 2, 2, false);
				fbo.end();
				fbo.dispose();
				// A byte of -1 is 0xFF, so every RGBA channel of all four pixels must be at full
				// value.
				for (byte b : pixels) assertEquals("white", -1, b);
				// A new context starts with depth writes on; create clears the cache for it.
				State.glDepthMask(false);
				// This call bypasses State, so State's cached value stays false while GL now
				// writes depth.
				Gdx.graphics.getGL20().glDepthMask(true);
				State.clear();
				State.glDepthMask(false);
				// Sixteen bytes leave room beyond the single boolean that GL_DEPTH_WRITEMASK
				// returns, and only byte 0 is read.
				ByteBuffer mask = BufferUtils.newByteBuffer(16);
				Gdx.graphics.getGL20().glGetBooleanv(GL20.GL_DEPTH_WRITEMASK, mask);
				assertEquals("depth writes", 0, mask.get(0));
				return null;
			}
		});
	}
}
