/*
 * Drives the desktop game through its GL thread to check a played level end to end, then the
 * terrain it rests on. Every read or change of game state goes through Game.gl, and keys are faked
 * by adding codes to Game.held between frames, which Game.frames lets run. Level tests start a
 * world with startWorld or through the menu, then compare cells, sky-box textures and screen
 * pixels; grid tests build Grid objects with grids() and compare their 50 x 50 x 50 cells. After
 * each test Game.held is emptied so no key stays down.
 */
package com.gardeza.CraftField;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.zip.InflaterInputStream;

import org.junit.After;
import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;
import com.badlogic.gdx.utils.IntIntMap;
import com.badlogic.gdx.utils.ScreenUtils;
import com.gardeza.CraftField.Character.Character;
import com.gardeza.CraftField.GUI.Intro;
import com.gardeza.CraftField.Geometry.Object.ModelType;
import com.gardeza.CraftField.SkyBox.JobManager;
import com.gardeza.CraftField.SkyBox.SkyBoxBlit.Face;
import com.gardeza.CraftField.Terrain.BlockTerrain;
import com.gardeza.CraftField.Terrain.Grid;

/** The level played with the first keyboard on the desktop start, then the terrain rules it rests on. */
public class LevelTest {
	/**
	 * Shot used by the tests that need no running level; generate() builds it in the "grid-fresh"
	 * world, so no save feeds its cells.
	 */
	private static final int SHOT = 7;

	/**
	 * Runs after a failed test too, so a key left down by press or hold never reaches the next
	 * test.
	 */
	@After
	public void releaseKeys() {
		Game.held.clear();
	}

	@Test
	public void playMovesJumpsAndWalksIntoShotsThatStreamIn() {
		final CanvasLand game = Game.start();
		// "New game" exists only in the menu, so a running level is first left with Escape.
		if (!Game.gl(() -> game.firstRun || game.showMainMenu)) escape(game);
		gl(() -> {
			// Deleting the folder frees the name "play", so Start new game is not refused as
			// taken.
			Gdx.files.external("CraftField/play").deleteDirectory();
			Game.click(Game.find("New game"));
			TextField name = (TextField) find(Game.stage().getRoot(), a -> a instanceof TextField);
			Game.click(name);
			name.setText("");
			// Each char goes through the stage's keyTyped, so the field applies its own filter as
			// with real typing.
			for (char c : "play".toCharArray()) Game.stage().keyTyped(c);
			Game.click(Game.find("Start new game"));
		});
		// Sixty frames let the level start and the player land before movement is measured.
		Game.frames(60);
		assertTrue(Game.gl(() -> Config.get().GAME_NAME.equals("play") && !game.showMainMenu));
		final Character c = Game.gl(() -> game.character);
		final int shot = Game.gl(c::getFrontShot);

		float depth = Game.gl(c::getDepth);
		// W held for 500 ms must carry the ball more than one unit in depth.
		hold(Keys.W, 500);
		assertTrue("moved in depth", Game.gl(c::getDepth) > depth + 1);
		Game.frames(60);
		float ground = Game.gl(c::getHeight), top = ground;
		press(Keys.C);
		// Height is sampled in 40 GL calls while C is down; top keeps the maximum, so the peak
		// counts however briefly it lasts.
		for (int i = 0; i < 40; i++) top = Math.max(top, Game.gl(c::getHeight));
		release(Keys.C);
		assertTrue("jumped from " + ground + " to " + top, top > ground + 1);
		// A turns; past each quarter turn the next shot is in front, and the window of loaded shots follows.
		// As a player would, the ball jumps on its way and steps aside in depth where a wall stops it.
		press(Keys.A, Keys.C);
		// At most 1500 rounds; every 150 rounds S (on multiples of 300) or W goes down and comes
		// up 20 rounds later, e.g. W at 150, up at 170, S at 300, up at 320.
		for (int i = 1; i < 1500 && Game.gl(c::getFrontShot) != shot + 2; i++) {
			if (i % 150 == 0) press(i % 300 == 0 ? Keys.S : Keys.W);
			if (i % 150 == 20) release(Keys.S, Keys.W);
		}
		release(Keys.A, Keys.C);
		assertEquals(shot + 2, (int) Game.gl(c::getFrontShot));
		// With the front at shot + 2, this waits for shot + 4 to be generated, all jobs done and
		// its forward face queued for transfer, and for shot - 3 to have left the terrain's grids.
		waitUntil("shot + 4 generated and drawn, shot - 3 saved and freed", () -> game.terrain.isPrepared(shot + 4)
				&& JobManager.get().size() == 0 && game.skyboxBlit.needsTransfer.contains(key(shot + 4, Face.FORWARD))
				&& !game.terrain.grids.containsKey(shot - 3));
		// The sky box has one cubemap slot per side, the shot modulo 4 kept non-negative: shot + 3
		// = 10 gives slot 2, and -3 gives ((-3 % 4) + 4) % 4 = 1.
		waitUntil("shot + 3 shown beside the front", () -> game.skybox.getCubemapTextures(((shot + 3) % 4 + 4) % 4)
				== game.skyboxBlit.terrainTexturesBuffer.get(shot + 3)[Face.FORWARD.ordinal()]);
		assertHud(game, Game.gl(() -> c.cube));
	}

	@Test
	public void buildPlacesAndBombsSmallAndLargeAndSwitchesTheHudCube() {
		final CanvasLand game = startWorld("build");
		final Character c = game.character;
		final int shot = Game.gl(c::getFrontShot);
		final byte cube = Game.gl(() -> c.cube);
		// The view is copied now, so sky() later draws from this same viewpoint and only changed
		// terrain can change pixels.
		final Matrix4 view = Game.gl(() -> game.camera.combined.cpy());
		byte[] sky = sky(game, view), before = cells(game, shot);
		// A 50 ms tap places exactly one cell, which must hold the carried cube.
		hold(Keys.SPACE, 50);
		byte[] after = cells(game, shot);
		assertEquals("small block", 1, changed(before, after, cube));
		Game.frames(60);
		hold(Keys.SPACE, 1500);
		// The assignment inside the call moves the snapshot on, so the bomb steps below compare
		// against the state with the large block.
		int large = changed(after, after = cells(game, shot), cube);
		assertTrue("large block: " + large, large > 20 && large <= 1 + 125);
		// Only when no face of the front shot still needs an update or a transfer do the sky-box
		// textures show the new block.
		waitUntil("front shot drawn again and shown", () -> {
			for (Face face : Face.values()) {
				if (game.terrain.needsUpdate(shot, face) || game.skyboxBlit.needsTransfer.contains(key(shot, face))) return false;
			}
			return true;
		});
		// Pixels whose RGB differs between two renders from the same view; over 2000 means the
		// block reached the sky box.
		int shown = differ(sky, sky(game, view));
		assertTrue("terrain around shows the block: " + shown + " pixels", shown > 2000);

		Game.frames(60);
		hold(Keys.CONTROL_LEFT, 50);
		// A Control tap bombs one cell, which must become -128, the value the grid reads as empty.
		assertEquals("small bomb", 1, changed(after, after = cells(game, shot), (byte) -128));
		Game.frames(60);
		hold(Keys.CONTROL_LEFT, 1500);
		int bombed = changed(after, cells(game, shot), (byte) -128);
		assertTrue("large bomb: " + bombed, bombed > 20 && bombed <= 1 + 125);
		// X steps the carried cube up by one and Z back, and the HUD must follow each.
		hold(Keys.X, 50);
		assertHud(game, cube + 1);
		hold(Keys.Z, 50);
		assertHud(game, cube);
	}

	@Test
	public void escapeOpensTheMenuWhichSavesResumesAndStartsAnotherWorld() {
		final CanvasLand game = startWorld("menu");
		// A position of 12345 saved for "other" makes that world start on shot 12345, proving Load
		// reads position.sav.
		Gdx.files.external("CraftField/other/position.sav").writeString("12345", false);
		escape(game);
		gl(() -> {
			Game.click(Game.find("Load game"));
			SelectBox worlds = (SelectBox) find(Game.stage().getRoot(),
					a -> a instanceof SelectBox && Arrays.asList(((SelectBox) a).getItems()).contains("other"));
			worlds.setSelection("other"); // as a pick from its list does
			// The ChangeEvent is fired by hand so the box's change listener takes "other" as the
			// world to start.
			worlds.fire(new ChangeEvent());
			Game.click(Game.find("Start new game"));
		});
		Game.frames(90);
		final Character c = Game.gl(() -> game.character);
		assertTrue(Game.gl(() -> Config.get().GAME_NAME.equals("other") && !game.showMainMenu && c.getFrontShot() == 12345));

		// The file is removed so that finding it again after Escape proves opening the menu wrote
		// it.
		Gdx.files.external("CraftField/other/position.sav").delete();
		// A placed block gives shot 12345 an edit, so its .chnk file must be written too.
		hold(Keys.SPACE, 50);
		final float rotation = Game.gl(c::getRotation);
		escape(game);
		assertTrue(Game.gl(() -> Game.find("Resume") != null));
		assertEquals("12345", Gdx.files.external("CraftField/other/position.sav").readString());
		assertEquals("1", Gdx.files.external("CraftField/other/version.sav").readString());
		assertTrue(Gdx.files.external("CraftField/other/12345.chnk").exists());
		hold(Keys.A, 500); // the level stands still under the menu
		gl(() -> Game.click(Game.find("Resume")));
		Game.frames(2);
		// Rotation is compared exactly, as nothing may turn while the menu is up.
		assertTrue("same place after A under the menu",
				Game.gl(() -> !game.showMainMenu && c.getFrontShot() == 12345 && c.getRotation() == rotation));
		Gdx.files.external("CraftField/other").deleteDirectory();
	}

	@Test
	public void savedEditsAndPositionComeBackWhenTheWorldIsLoadedAgain() {
		final CanvasLand game = startWorld("saved");
		final int shot = Game.gl(game.character::getFrontShot);
		final byte cube = Game.gl(() -> game.character.cube);
		byte[] before = cells(game, shot);
		hold(Keys.SPACE, 50);
		byte[] after = cells(game, shot);
		assertEquals(1, changed(before, after, cube));
		// pause must save the edited grid and the position before another world replaces this one.
		gl(game::pause);
		// Starting "elsewhere" drops the "saved" level from memory, so what comes back below can
		// only come from disk.
		startWorld("elsewhere");
		gl(() -> {
			// The name is set and startLevel called directly, since startWorld would delete the
			// saved folder.
			Config.get().GAME_NAME = "saved";
			game.startLevel();
		});
		assertEquals(shot, (int) Game.gl(game.character::getFrontShot));
		assertArrayEquals(after, cells(game, shot));
	}

	@Test
	public void aShotGeneratedTwiceGivesTheSameCells() {
		byte[] alone = generate(SHOT);
		// The same shot again while other shots fill beside it, as at a level start or a shot change.
		for (int round = 0; round < 5; round++) {
			// SHOT is the third argument, hence together[2] below.
			Grid[] together = grids(SHOT + 3, SHOT - 2, SHOT, SHOT + 1, SHOT + 2);
			assertArrayEquals("round " + round, alone, cells(together[2]));
			dispose(together);
		}
		// Again in a pooled grid whose fill of another shot is still queued or running (a fill takes
		// a few ms here), handed the shot as BlockTerrain.generate does.
		for (long step = 0; step < 6000000; step += 250000) {
			final long pause = step;
			final Grid grid = Game.gl(() -> {
				Grid reused = new Grid();
				reused.init(SHOT + 1);
				// Busy wait on nanoTime inside the GL call, so no frame runs between the two init
				// calls.
				for (long end = System.nanoTime() + pause; System.nanoTime() < end;);
				reused.init(SHOT);
				return reused;
			});
			waitUntil("fill", () -> grid.isComplete);
			Game.frames(6); // time for the first fill to write, if it still runs
			assertArrayEquals("reused after " + pause / 1000 + " us", alone, cells(grid));
			dispose(grid);
		}
	}

	@Test
	public void anEditedCellIsSavedAndLoadedWhileUneditedCellsAreRegenerated() throws Exception {
		byte[] generated = generate(SHOT);
		// Index check: filled = 540 * 50 + 11 = 27011, which cells() maps back to x = 27011 / 2500
		// = 10, y = 27011 / 50 % 50 = 40, z = 27011 % 50 = 11.
		final int filled = (10 * 50 + 40) * 50 + 11, emptied = (20 * 50 + 2) * 50 + 21; // (x * 50 + y) * 50 + z
		gl(() -> Config.get().GAME_NAME = "grid-edit");
		Gdx.files.external("CraftField/grid-edit").deleteDirectory();
		Grid[] edited = grids(SHOT);
		// Sizes 0, 0, 0 edit one cell only, as the stored file below shows exactly two edited
		// cells.
		assertTrue(edited[0].addVoxelCube(10, 40, 11, 0, 0, 0, (byte) 5));
		assertTrue(edited[0].deleteVoxelCube(20, 2, 21, 0, 0, 0));
		edited[0].save();
		dispose(edited);
		byte[] stored = new byte[50 * 50 * 50];
		// The .chnk file is deflated raw cells, 125000 bytes in the same x, y, z order as cells().
		try (DataInputStream in = new DataInputStream(new InflaterInputStream(
				Gdx.files.external("CraftField/grid-edit/" + SHOT + ".chnk").read()))) {
			in.readFully(stored);
			assertEquals("nothing after the cells", -1, in.read());
		}
		for (int i = 0; i < stored.length; i++) {
			// In the file 127 marks every cell not edited; loading must regenerate those and take
			// 5 and -128 as stored.
			assertEquals("stored cell " + i, i == filled ? 5 : i == emptied ? -128 : 127, stored[i]);
		}
		Grid[] loaded = grids(SHOT);
		byte[] back = cells(loaded[0]);
		dispose(loaded);
		Gdx.files.external("CraftField/grid-edit").deleteDirectory();
		// The expected grid is the fresh generation with the two edits applied.
		generated[filled] = 5;
		generated[emptied] = -128;
		assertArrayEquals(generated, back);
	}

	@Test
	public void getAtAndBeyondTheEdges() {
		generate(SHOT);
		Grid grid = grids(SHOT)[0];
		// The top layer is empty at (10, 49, 10) and the origin is not, so the out-of-range reads
		// below can be told from real cells.
		assertEquals(-128, grid.get(10, 49, 10));
		assertTrue(grid.get(0, 0, 0) != -128);
		// Each row steps one coordinate just outside: -1 below, 50 (51 for z) beyond.
		int[][] below = { { -1, 49, 10 }, { 10, -1, 10 }, { 10, 49, -1 } }, beyond = { { 50, 0, 0 }, { 0, 50, 0 }, { 0, 0, 51 } };
		for (int i = 0; i < 3; i++) {
			assertEquals("below 0 reads as solid", 1, grid.get(below[i][0], below[i][1], below[i][2]));
			assertEquals("from 50 on reads as empty", -128, grid.get(beyond[i][0], beyond[i][1], beyond[i][2]));
		}
		dispose(grid);
	}

	@Test
	public void theLoadedShotsFollowTheFrontShotOfThePlayerAndTheIntro() {
		final CanvasLand game = startWorld("stream");
		// BUFFER_SIZE_READING is the number of shots kept loaded on each side of the front.
		final int shot = Game.gl(game.character::getFrontShot), buffer = Config.get().BUFFER_SIZE_READING;
		// One shot on, two back, then a jump past the window (caught up a shot a frame).
		for (final int to : new int[] { shot + 1, shot - 1, shot + 9 }) {
			gl(() -> game.character.setFrontShot(to));
			// Exact equality with to - buffer to to + buffer means no shot of the old window
			// remains; with buffer 2 and to = shot + 9 that is the five keys shot + 7 to shot +
			// 11.
			waitUntil("the shots " + (to - buffer) + " to " + (to + buffer) + " loaded", () -> {
				int[] loaded = game.skyboxBlit.terrainTexturesBuffer.keys().toArray().toArray();
				Arrays.sort(loaded);
				return Arrays.equals(IntStream.rangeClosed(to - buffer, to + buffer).toArray(), loaded);
			});
		}
		// The intro starts on the edge of its shot (45 degrees), so its first update turns to the next.
		assertTrue("the intro's next shot and the shots around it loaded", Game.gl(() -> {
			Intro intro = new Intro(game.camera, game.skyboxBlit, shot + 100);
			intro.start();
			intro.update();
			// Checked in the same GL call as update, so update itself must have added these keys.
			for (int s = shot + 101 - buffer; s <= shot + 101 + buffer; s++) {
				if (!game.skyboxBlit.terrainTexturesBuffer.containsKey(s)) return false;
			}
			return intro.getFrontShot() == shot + 101;
		}));
	}

	@Test
	public void aSavedGridLeavesTheTerrainBetweenFramesNotDuringOne() {
		Game.start();
		gl(() -> Config.get().GAME_NAME = "grid-fresh");
		// A BlockTerrain of its own, so only these calls touch its grid map.
		final BlockTerrain terrain = new BlockTerrain();
		final Grid grid = Game.gl(() -> {
			terrain.generate(SHOT);
			return terrain.grids.get(SHOT);
		});
		waitUntil("fill", () -> grid.isComplete);
		// saveAndFreeGrid runs and the map is read 500 ms later in the same GL call; the grid must
		// still be there, since removal waits for that frame to end.
		assertTrue("still in the map while the frame that freed it runs", Game.gl(() -> {
			terrain.saveAndFreeGrid(SHOT);
			Thread.sleep(500);
			return terrain.grids.containsKey(SHOT);
		}));
		waitUntil("freed after that frame", () -> !terrain.grids.containsKey(SHOT));
		dispose(grid);
	}

	@Test
	public void aBoxEmptiedUpToTheMiddleLayerShowsTheFacesOfTheGridRebuiltFromItsCells() throws Exception {
		Game.start();
		gl(() -> Config.get().GAME_NAME = "grid-hole");
		Gdx.files.external("CraftField/grid-hole").deleteDirectory();
		// A fresh "grid-hole" world, so the grid starts from generation and the saved file holds
		// only these edits.
		Grid edited = grids(SHOT)[0];
		// Layers 21 to 25 filled, then 22 to 24 emptied below the filled cells of layer 25.
		assertTrue(edited.addVoxelCube(20, 23, 20, 2, 2, 2, (byte) 5));
		assertTrue(edited.deleteVoxelCube(20, 23, 20, 1, 1, 1));
		edited.save();
		Grid rebuilt = grids(SHOT)[0];
		// The faces of a grid loaded from the save must equal those of the grid edited in memory.
		assertArrayEquals(faces(rebuilt), faces(edited));
		dispose(edited, rebuilt);
		Gdx.files.external("CraftField/grid-hole").deleteDirectory();
	}

	@Test
	public void aRemovedShotNoLongerShowsItsTextureInTheSkyBox() {
		final CanvasLand game = startWorld("removed");
		// side is the shot's cubemap slot, modulo 4 kept non-negative.
		final int shot = Game.gl(game.character::getFrontShot) + 1, side = (shot % 4 + 4) % 4;
		gl(() -> {
			Texture shown = game.skyboxBlit.terrainTexturesBuffer.get(shot)[Face.FORWARD.ordinal()];
			assertSame(shown, game.skybox.getCubemapTextures(side));
			game.skyboxBlit.removeShot(shot);
			assertNotSame("freed to the pool for another shot", shown, game.skybox.getCubemapTextures(side));
		});
		// removeShot also hands the grid over to be saved and freed, shown by it leaving
		// terrain.grids.
		waitUntil("saved and freed", () -> !game.terrain.grids.containsKey(shot));
	}

	@Test
	public void aCloneStandsWhereItsObjectStandsAndBoundsKeepTheirSize() {
		Game.start();
		gl(() -> {
			com.gardeza.CraftField.Geometry.Object box = new com.gardeza.CraftField.Geometry.Object(ModelType.BOX);
			box.setFrontShot(1);
			box.setDepth(5);
			// updateTranslation builds transform from shot and depth, so the clone's transform
			// must match element for element.
			box.updateTranslation();
			com.gardeza.CraftField.Geometry.Object clone = box.clone();
			assertEquals(1, clone.getFrontShot());
			assertArrayEquals(box.transform.val, clone.transform.val, 1e-5f);
			box.setScale(new Vector3(2, 2, 2));
			assertEquals(2, box.getBounds().x, 1e-5f);
			assertEquals(2, box.getBounds().x, 1e-5f);
		});
	}

	/** Starts a level in a fresh world the short way, as MainMenu's Start does, and lets the player land. */
	private static CanvasLand startWorld(final String name) {
		final CanvasLand game = Game.start();
		gl(() -> {
			// Deleting and recreating the folder starts the level from generation alone, with a
			// folder to save into.
			Gdx.files.external("CraftField/" + name).deleteDirectory();
			Gdx.files.external("CraftField/" + name).mkdirs();
			Config.get().GAME_NAME = name;
			game.startLevel();
		});
		Game.frames(90);
		return game;
	}

	private static void gl(Runnable body) {
		// Executors.callable turns the Runnable into a Callable returning null, so it can go
		// through Game.gl.
		Game.gl(Executors.callable(body));
	}

	/** Keys go down and up between frames, as the level reads one more than once a frame. */
	private static void press(Integer... keys) {
		// Game.held changes on the GL thread, so no frame sees only part of a multi-key press.
		gl(() -> Game.held.addAll(Arrays.asList(keys)));
	}

	private static void release(Integer... keys) {
		gl(() -> Game.held.removeAll(Arrays.asList(keys)));
	}

	private static void hold(int key, long millis) {
		press(key);
		Game.frames(2);
		// Frames run one at a time until the clock passes millis, so the key stays down at least
		// that long at any frame rate; the two frames before and after make sure press and release
		// are each seen.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) Game.frames(1);
		release(key);
		Game.frames(2);
	}

	/** Escape, held until the level has opened the menu. */
	private static void escape(CanvasLand game) {
		press(Keys.ESCAPE);
		// Escape stays down however many frames the menu takes to open.
		waitUntil("menu opened", () -> game.showMainMenu);
		release(Keys.ESCAPE);
		Game.frames(2);
	}

	private static void waitUntil(String what, Callable<Boolean> condition) {
		// Up to 600 polls of the condition on the GL thread; the message names what never came
		// true.
		for (int i = 0; i < 600; i++) if (Game.gl(condition)) return;
		throw new AssertionError(what);
	}

	private static long key(int shot, Face face) { // as SkyBoxBlit marks a face to transfer
		// Shot in the high bits, face ordinal in the low four: shot 9 with ordinal 2 gives 9 * 16
		// + 2 = 146.
		return ((long) shot << 4) + face.ordinal();
	}

	private static byte[] cells(CanvasLand game, int shot) {
		return Game.gl(() -> cells(game.terrain.grids.get(shot)));
	}

	private static byte[] cells(Grid grid) {
		byte[] cells = new byte[50 * 50 * 50];
		// Index i maps to x = i / 2500, y = i / 50 % 50, z = i % 50; e.g. i = 2551 is (1, 1, 1).
		for (int i = 0; i < cells.length; i++) cells[i] = (byte) grid.get(i / 2500, i / 50 % 50, i % 50);
		return cells;
	}

	/** Counts the cells that differ, each of which must now hold value. */
	private static int changed(byte[] before, byte[] after, byte value) {
		int n = 0;
		for (int i = 0; i < before.length; i++) {
			// ++n counts the differing cell, then the assertion checks it holds value.
			if (before[i] != after[i] && ++n > 0) assertEquals("cell " + i, value, after[i]);
		}
		return n;
	}

	private static int differ(byte[] a, byte[] b) {
		int n = 0;
		// Pixels are 4 bytes; only the first three (RGB) are compared, so a change of alpha alone
		// is not counted.
		for (int i = 0; i < a.length; i += 4) if (a[i] != b[i] || a[i + 1] != b[i + 1] || a[i + 2] != b[i + 2]) n++;
		return n;
	}

	/** The sky box alone, drawn to the screen through the camera as it stood then. */
	private static byte[] sky(CanvasLand game, Matrix4 view) {
		return Game.gl(() -> {
			// The live matrix is kept and restored, so later frames draw from where the camera
			// really is.
			Matrix4 now = game.camera.combined.cpy();
			game.camera.combined.set(view);
			Gdx.gl.glViewport(0, 0, 1280, 720);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			game.skybox.render(game.camera);
			game.camera.combined.set(now);
			return ScreenUtils.getFrameBufferPixels(0, 0, 1280, 720, false);
		});
	}

	/** The HUD: the title top left, and the player's cube as its tile of the 8 x 8 atlas (which repeats). */
	private static void assertHud(CanvasLand game, int cube) {
		gl(() -> {
			assertEquals(cube, game.character.cube);
			game.render();
			// The title area is read after game.render and before renderCombination; over 50
			// changed pixels afterwards show the title drawn there.
			byte[] title = ScreenUtils.getFrameBufferPixels(20, 630, 140, 60, false);
			// 128 px scaled 1.5 at 910, 50 of 2000 x 1000
			byte[] p = ScreenUtils.getFrameBufferPixels(1006 * 1280 / 2000, 146 * 720 / 1000, 1, 1, false);
			game.vc.renderCombination();
			assertTrue("title", differ(title, ScreenUtils.getFrameBufferPixels(20, 630, 140, 60, false)) > 50);
			Pixmap atlas = new Pixmap(Gdx.files.internal("textures/finalpack.png"));
			// Tile coordinates wrap into 0 to 7, negatives included: -1 gives ((-1 % 8) + 8) % 8 =
			// 7.
			int tile = atlas.getWidth() / 8, x = (Grid.getUVX(cube) % 8 + 8) % 8, y = (Grid.getUVY(cube) % 8 + 8) % 8;
			// getPixel gives RGBA8888, so >>> 8 drops alpha to compare with the sampled RGB bytes.
			assertEquals("HUD cube", atlas.getPixel(x * tile + tile / 2, y * tile + tile / 2) >>> 8,
					(p[0] & 255) << 16 | (p[1] & 255) << 8 | p[2] & 255);
			atlas.dispose();
		});
	}

	private static Actor find(Group group, Predicate<Actor> which) {
		for (Actor actor : group.getChildren()) {
			// Each actor is tested before its children, so the first match in depth-first order
			// wins.
			Actor found = which.test(actor) ? actor : actor instanceof Group ? find((Group) actor, which) : null;
			if (found != null) return found;
		}
		return null;
	}

	/** The cells of one shot generated alone, in a world without saves. */
	private static byte[] generate(int shot) {
		Game.start();
		gl(() -> Config.get().GAME_NAME = "grid-fresh");
		Grid[] alone = grids(shot);
		byte[] cells = cells(alone[0]);
		dispose(alone);
		return cells;
	}

	/** New grids for these shots, all started at once on the GL thread (the mesh needs it), and filled. */
	private static Grid[] grids(final int... shots) {
		Grid[] grids = Game.gl(() -> {
			Grid[] started = new Grid[shots.length];
			// One GL call starts all the fills at once, which the concurrent-fill checks depend
			// on.
			for (int i = 0; i < shots.length; i++) (started[i] = new Grid()).init(shots[i]);
			return started;
		});
		// Every grid must report isComplete within waitUntil's polls, or the failure names its
		// shot.
		for (Grid grid : grids) waitUntil("fill of shot " + grid.shot, () -> grid.isComplete);
		return grids;
	}

	/** The faces a grid draws, as the sorted keys of its private positionMap. */
	private static int[] faces(Grid grid) throws Exception {
		// positionMap is private, so it is read by reflection.
		Field map = Grid.class.getDeclaredField("positionMap");
		map.setAccessible(true);
		int[] keys = ((IntIntMap) map.get(grid)).keys().toArray().toArray();
		Arrays.sort(keys);
		return keys;
	}

	private static void dispose(Grid... grids) {
		gl(() -> Arrays.stream(grids).forEach(Grid::dispose));
	}
}
