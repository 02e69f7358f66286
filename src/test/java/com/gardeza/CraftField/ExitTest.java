/*
 * Checks that disposing the desktop game deletes .cff share files in the worlds folder while
 * keeping the world folders, and that the game can be created again afterwards.
 */
package com.gardeza.CraftField;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

public class ExitTest {

	@Test
	public void exitDeletesTheSharedWorldsAndKeepsTheWorlds() {
		final CanvasLand game = Game.start();
		Game.gl(new Callable<Void>() {
			public Void call() {
				FileHandle world = Gdx.files.external("CraftField/kept_world");
				world.child("position.sav").writeString("4", false);
				FileHandle shared = Gdx.files.external("CraftField/kept_world.cff");
				shared.writeString("zip", false);

				// The body runs on the GL thread, where dispose and create have the GL context.
				game.dispose();
				assertFalse(shared.exists());
				assertTrue(world.child("position.sav").exists());

				// Started again, as Android does when it brings the game back.
				game.create();
				game.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
				return null;
			}
		});
		// Three frames then render with the re-created game.
		Game.frames(3);
	}
}
