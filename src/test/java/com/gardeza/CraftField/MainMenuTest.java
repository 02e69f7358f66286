/*
 * Checks the main menu by clicking its buttons, typing into its name field and picking from its
 * select boxes on the menu's stage, then reading the folders, preferences and game state those
 * actions leave. Each step runs on the GL thread through Game.gl and is followed by frames so the
 * game can poll the menu. Popup messages collect in Game.popups, which popups() reads and clears.
 * Worlds are folders under CraftField/ with spaces stored as underscores; preferences are cleared
 * after each test so settings start from defaults.
 */
package com.gardeza.CraftField;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.gardeza.CraftField.GUI.MainMenu;
import com.gardeza.CraftField.Multiplayer.MailMultiplayer;

/** The main menu's jobs on the desktop start, through clicks and typing sent to the menu's stage. */
public class MainMenuTest {
	/**
	 * Set in start(); stays null when start() did not complete, which defaults() checks.
	 */
	private CanvasLand game;

	@Before
	public void start() {
		game = Game.start();
		Game.frames(2);
	}

	@After
	public void defaults() {
		if (game == null) return; // skipped: no natives
		Game.gl(() -> {
			Game.held.clear();
			// Clearing and flushing stops one test's fov, res or zoom from carrying into the next.
			prefs().clear();
			prefs().flush();
			return null;
		});
	}

	@Test
	public void newGameCreatesTheWorldAndStartsIt() {
		drop("Fresh World");
		drop("Fresh World 2");
		menu();
		click("New game");
		// An empty name is refused with a popup and the menu stays open.
		type("");
		click("Start new game");
		assertEquals("Game name can not be empty.\n", popups());
		assertTrue(inMenu());
		// Only letters, digits and spaces, 30 at most.
		type("Fresh World_!");
		// The "_!" typed are dropped by the field, leaving "Fresh World".
		assertEquals("Fresh World", Game.gl(() -> field().getText()));
		// 34 digits typed, 30 kept.
		type("0123456789012345678901234567890123");
		assertEquals(30, Game.gl(() -> field().getText()).length());
		type("Fresh World");
		click("Start new game");
		assertFalse(inMenu());
		// Folder and GAME_NAME use underscores for spaces: "Fresh World" becomes Fresh_World.
		assertTrue(world("Fresh_World").isDirectory());
		assertEquals("Fresh_World", Game.gl(() -> Config.get().GAME_NAME));

		menu();
		click("New game");
		type("Fresh World");
		click("Start new game");
		assertEquals("Game name already taken.\n", popups());
		assertTrue(inMenu());
		// Resuming the app refills the world list; the typed name still starts.
		type("Fresh World 2");
		// resume runs between typing and clicking: refilling the list must not lose the typed
		// name.
		Game.gl(() -> { game.resume(); return null; });
		click("Start new game");
		assertFalse(inMenu());
		assertTrue(world("Fresh_World_2").isDirectory());
	}

	@Test
	public void loadGameListsTheSavedWorldsAndStartsTheChosenOne() {
		menu();
		// Every world folder goes, so the load list is empty.
		for (FileHandle world : Gdx.files.external("CraftField/").list()) {
			world.deleteDirectory();
		}
		// setLoadList rereads the folders; without it the box would keep its old items.
		listWorlds();
		click("Load game");
		click("Start new game");
		assertEquals("Create a game first.\n", popups());
		assertTrue(inMenu());

		// Writing position.sav creates each folder; 1234 is later read back as the start shot.
		world("Other_World").child("position.sav").writeString("7", false);
		world("Saved_World").child("position.sav").writeString("1234", false);
		listWorlds();
		choose("Saved World");
		// Items show spaces for underscores; sorted because folder order is not fixed.
		assertEquals(Arrays.asList("Other World", "Saved World"), Game.gl(() -> sorted(box("Saved World").getItems())));
		click("Start new game");
		assertFalse(inMenu());
		assertEquals("Saved_World", Game.gl(() -> Config.get().GAME_NAME));
		assertEquals(1234, (int) Game.gl(() -> game.character.getFrontShot()));
	}

	@Test
	public void deleteRemovesTheChosenWorldAndHidesResumeWhenItIsInPlay() {
		drop("Doomed World");
		menu();
		click("New game");
		type("Doomed World");
		click("Start new game");
		// Kept World leaves the load box an item once Doomed World is gone, so box("Kept World")
		// still finds it.
		world("Kept_World").mkdirs();
		menu();
		assertNotNull(Game.gl(() -> Game.find("Resume")));
		click("Load game");
		choose("Doomed World");
		click("Delete");
		assertEquals("World deleted!\n", popups());
		assertFalse(world("Doomed_World").exists());
		assertFalse(Game.gl(() -> Arrays.asList(box("Kept World").getItems())).contains("Doomed World"));
		// Deleting the world in play takes Resume away.
		assertNull(Game.gl(() -> Game.find("Resume")));
	}

	@Test
	public void settingsAreKeptInThePreferencesAndApplied() {
		drop("Wide World");
		menu();
		// A restart builds the menu anew from the preferences, as CanvasLand.create() does.
		Game.gl(() -> {
			// fov 3, res 1 and zoom false must show as "110", "Medium" and "No".
			prefs().putInteger("fov", 3);
			prefs().putInteger("res", 1);
			prefs().putBoolean("zoom", false);
			prefs().flush();
			MainMenu.refresh();
			MainMenu.get().setAsInput();
			return null;
		});
		assertEquals("110", Game.gl(() -> box("110").getSelection()));
		assertEquals("Medium", Game.gl(() -> box("Medium").getSelection()));
		assertEquals("No", Game.gl(() -> box("No").getSelection()));
		click("New game");
		type("Wide World");
		click("Start new game");
		Game.frames(2);
		assertEquals(110f, Game.gl(() -> game.camera.fieldOfView), 0f);
		assertFalse(Game.gl(() -> Config.get().ENABLE_ZOOM));
		// res 1 gives a save width of 512 at start.
		assertEquals(512, saveSize());

		menu();
		choose("60");
		choose("Yes");
		// Picking "60" stores fov index 0 at once.
		assertEquals(0, (int) Game.gl(() -> prefs().getInteger("fov", -1)));
		assertTrue(Game.gl(() -> prefs().getBoolean("zoom", false)));
		click("Resume");
		Game.frames(2);
		assertTrue(Game.gl(() -> Config.get().ENABLE_ZOOM));
		// With zoom on, the view may narrow below 60, so only an upper bound holds.
		assertTrue(Game.gl(() -> game.camera.fieldOfView) <= 60f);
	}

	@Test
	public void resolutionTakesEffectWithTheNextGame() {
		drop("Sharp World");
		menu();
		click("New game");
		type("Sharp World");
		choose("Low");
		// Whatever message choosing Low raised is dropped, so later checks see only their own.
		popups();
		click("Start new game");
		assertEquals(256, saveSize());

		menu();
		choose("Medium");
		// Outside a new game the choice is stored as res 1 but only announced.
		assertEquals("Start a new game to change the resolution.\n", popups());
		assertEquals(1, (int) Game.gl(() -> prefs().getInteger("res", -1)));
		click("Load game");
		choose("Sharp World");
		click("Start new game");
		// Loading starts a game, so the stored Medium now applies to the save width and to the
		// sky-box textures.
		assertEquals(512, saveSize());
		assertEquals(512, (int) Game.gl(() -> game.skyboxBlit.terrainTexturesBuffer.values().next()[0].getWidth()));
	}

	@Test
	public void shareSendsTheChosenWorldsFolder() {
		final StringBuilder sent = new StringBuilder();
		world("Shared_World").mkdirs();
		menu();
		Game.gl(() -> {
			MainMenu.initMultiplayer(new MailMultiplayer() {
				public void read() {}
				// Records what the menu sends.
				public void send(String msg) { sent.append(msg); }
				public void dispose() {}
			});
			// The menu is rebuilt so it uses this multiplayer object.
			MainMenu.refresh();
			MainMenu.get().setAsInput();
			return null;
		});
		try {
			click("Load game");
			choose("Shared World");
			click("SHARE THIS WORLD!");
			assertEquals("Shared_World", sent.toString());
		} finally {
			// No multiplayer and a rebuilt menu, so later tests get the usual menu.
			Game.gl(() -> {
				MainMenu.initMultiplayer(null);
				MainMenu.refresh();
				MainMenu.get().setAsInput();
				return null;
			});
		}
	}

	// Opens the in-game menu with Escape when a level runs; at the intro the menu is already there.
	// The key changes on the GL thread, so that no frame sees it change halfway.
	private void menu() {
		// held.add returns true only when Escape was not yet held, and the && chain reaches it
		// only while a level runs.
		if (Game.gl(() -> !game.firstRun && !game.showMainMenu && Game.held.add(Keys.ESCAPE))) {
			Game.frames(2);
			Game.gl(() -> Game.held.remove(Keys.ESCAPE));
		}
		// One more frame, then popups are dropped so the next check reads only new messages.
		Game.frames(1);
		popups();
	}

	private boolean inMenu() {
		return Game.gl(() -> game.firstRun || game.showMainMenu);
	}

	private static int saveSize() {
		return Game.gl(() -> Config.get().SAVE_WIDTH);
	}

	private static String popups() {
		String text = Game.popups.toString();
		// Read, then reset, so each message is reported once.
		Game.popups.setLength(0);
		return text;
	}

	private static Preferences prefs() {
		return Gdx.app.getPreferences("My Preferences");
	}

	private static FileHandle world(String folder) {
		return Gdx.files.external("CraftField/" + folder);
	}

	private static void drop(String name) {
		world(name).deleteDirectory();
		// Both the typed name and its underscore folder form are removed.
		world(name.replace(' ', '_')).deleteDirectory();
	}

	private static void listWorlds() {
		Game.gl(() -> MainMenu.get().setLoadList());
	}

	private static java.util.List<String> sorted(String[] items) {
		String[] copy = items.clone();
		Arrays.sort(copy);
		return Arrays.asList(copy);
	}

	/** Clicks the visible button with this text and lets the game poll the menu. */
	private static void click(String text) {
		Game.gl(() -> {
			Actor actor = Game.find(text);
			assertNotNull(text, actor);
			Game.click(actor);
			return null;
		});
		Game.frames(2);
	}

	/** Clears the name field with Ctrl+A and Backspace, then types the text. */
	private static void type(String text) {
		Game.gl(() -> {
			Stage stage = Game.stage();
			Game.click(field());
			Game.held.add(Keys.CONTROL_LEFT);
			stage.keyDown(Keys.A);
			// Ctrl goes up before any character is typed, so none arrives as a shortcut.
			Game.held.remove(Keys.CONTROL_LEFT);
			stage.keyTyped('\b');
			for (char c : text.toCharArray()) {
				stage.keyTyped(c);
			}
			return null;
		});
	}

	/** Opens the select box offering this item, picks the item from its list and waits for the list to fade. */
	private static void choose(String item) {
		Game.gl(() -> {
			Game.click(box(item));
			return null;
		});
		// One frame lets the box open its list before it is looked for.
		Game.frames(1);
		Game.gl(() -> {
			Stage stage = Game.stage();
			List list = openList();
			assertNotNull("open list", list);
			int index = Arrays.asList(list.getItems()).indexOf(item);
			// Rows run top down while local y grows upward: height 90, item height 30 and index 1
			// give y = 90 - 1.5 * 30 = 45.
			Vector2 at = list.localToStageCoordinates(new Vector2(list.getWidth() / 2, list.getHeight() - (index + 0.5f) * list.getItemHeight()));
			stage.stageToScreenCoordinates(at);
			// A move, then touch down and up at the row's centre, as a real pick sends them.
			stage.mouseMoved((int) at.x, (int) at.y);
			stage.touchDown((int) at.x, (int) at.y, 0, 0);
			stage.touchUp((int) at.x, (int) at.y, 0, 0);
			return null;
		});
		// Waits up to 600 frames for the list to leave the root, so the next click is not taken by
		// the fading list.
		for (int i = 0; i < 600 && Game.gl(() -> openList() != null); i++) {
			Game.frames(1);
		}
	}

	private static List openList() {
		for (Actor actor : Game.stage().getRoot().getChildren()) {
			// An open select-box list sits on the stage root as a ScrollPane holding a List.
			if (actor instanceof ScrollPane && ((ScrollPane) actor).getWidget() instanceof List) {
				return (List) ((ScrollPane) actor).getWidget();
			}
		}
		return null;
	}

	private static TextField field() {
		return (TextField) find(Game.stage().getRoot(), null);
	}

	private static SelectBox box(String item) {
		return (SelectBox) find(Game.stage().getRoot(), item);
	}

	/** The visible select box offering the item, or with a null item the visible text field. */
	private static Actor find(Group group, String item) {
		for (Actor actor : group.getChildren()) {
			// Invisible actors are skipped with their children, so hidden menu screens never
			// match.
			if (!actor.isVisible()) continue;
			if (item == null && actor instanceof TextField) return actor;
			if (item != null && actor instanceof SelectBox && Arrays.asList(((SelectBox) actor).getItems()).contains(item)) return actor;
			if (actor instanceof Group) {
				Actor found = find((Group) actor, item);
				if (found != null) return found;
			}
		}
		return null;
	}
}
