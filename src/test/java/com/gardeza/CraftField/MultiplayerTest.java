/*
 * Checks second players joining, following and leaving a running level, and how the pad and touch
 * controllers read input. Keyboard players are driven through Game.held, pads through Pad objects
 * added to Controllers.getControllers() and through the listener calls of the controllers that
 * registered, and touch through the stage's touch events. Tests that change shared state (main
 * controller, zoom, pads list, input processor, Gdx.graphics) put it back in finally blocks, and
 * leave() ends each pad test with startLevel so no second player carries over.
 */
package com.gardeza.CraftField;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.controllers.PovDirection;
import com.badlogic.gdx.controllers.mappings.Ouya;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.utils.Array;
import com.gardeza.CraftField.Character.SecondCharacter;
import com.gardeza.CraftField.GameControllers.CharacterController;
import com.gardeza.CraftField.GameControllers.CustomTouchPad;
import com.gardeza.CraftField.GameControllers.KeyBoard2Controller;
import com.gardeza.CraftField.GameControllers.OuyaController;
import com.gardeza.CraftField.GameControllers.TouchPadController;
import com.gardeza.CraftField.GameControllers.XboxController;

/** Second players joining and leaving a running level, and the pad and touch controllers. */
public class MultiplayerTest {
	/**
	 * Pads with this name join as Xbox players.
	 */
	static final String XBOX = "Controller (XBOX 360 For Windows)";

	/** Stands in for a plugged-in pad: the test sets its buttons, sticks and d-pad. */
	static class Pad implements Controller {
		final String name;
		/**
		 * Concurrent collections and a volatile d-pad, since the test thread sets them while
		 * frames read them on the GL thread.
		 */
		final Set<Integer> down = ConcurrentHashMap.newKeySet();
		final Map<Integer, Float> axes = new ConcurrentHashMap<Integer, Float>();
		volatile PovDirection pov = PovDirection.center;
		Pad(String name) { this.name = name; }
		public boolean getButton(int code) { return down.contains(code); }
		/**
		 * An axis never set reads 0, a stick at rest.
		 */
		public float getAxis(int code) { return axes.containsKey(code) ? axes.get(code) : 0; }
		public PovDirection getPov(int index) { return pov; }
		public String getName() { return name; }
		public boolean getSliderX(int index) { return false; }
		public boolean getSliderY(int index) { return false; }
		public Vector3 getAccelerometer(int index) { return Vector3.Zero; }
		public void setAccelerometerSensitivity(float sensitivity) { }
		public void addListener(ControllerListener listener) { }
		public void removeListener(ControllerListener listener) { }
	}

	@Test
	public void keyboardPlayersJoinOnceFollowTheFirstAndLeave() {
		final CanvasLand game = level();
		final boolean zoom = Config.get().ENABLE_ZOOM;
		try {
			// ENTER then SPACE on the first keyboard give exactly one second player, on
			// KeyBoard2Controller as checked below.
			hold(Keys.ENTER, 3);
			hold(Keys.SPACE, 3); // the main player is on the first keyboard: nobody joins
			final SecondCharacter second = Game.gl(() -> {
				assertEquals(1, game.characters.size);
				CharacterController c = game.characters.keys().next();
				assertTrue(c instanceof KeyBoard2Controller);
				assertEquals(game.character.getFrontShot(), game.characters.get(c).getFrontShot());
				// Zoom is off once a second player is in, which is why finally restores it.
				assertFalse("zoom", Config.get().ENABLE_ZOOM);
				// The main player moves one shot on; two frames later the second must be on the
				// same shot.
				game.character.setFrontShot(game.character.getFrontShot() + 1);
				return game.characters.get(c);
			});
			Game.frames(2);
			onGl(() -> {
				assertEquals("follows", game.character.getFrontShot(), second.getFrontShot());
				spaceWithMainOnSecondKeyboard(game);
				assertEquals(2, game.characters.size);
			});
			// NUM_1 leaves only the KeyBoard2Controller player, so it removed the other one.
			hold(Keys.NUM_1, 2);
			onGl(() -> {
				assertEquals(1, game.characters.size);
				assertTrue(game.characters.keys().next() instanceof KeyBoard2Controller);
			});
			// BACKSPACE removes the remaining second-keyboard player.
			hold(Keys.BACKSPACE, 2);
			assertEquals(0, (int) Game.gl(() -> game.characters.size));
			hold(Keys.ENTER, 2);
			onGl(() -> {
				spaceWithMainOnSecondKeyboard(game);
				assertEquals(2, game.characters.size);
				game.startLevel();
				assertEquals("a new level removes every second player", 0, game.characters.size);
			});
		} finally {
			onGl(() -> {
				game.startLevel();
				Config.get().ENABLE_ZOOM = zoom;
			});
		}
	}

	@Test
	public void padsJoinOncePerPadAndLeaveWithTheirOwnPad() {
		final CanvasLand game = level();
		final Pad xbox = new Pad(XBOX), ouya = new Pad(Ouya.ID), ps3 = new Pad("Sony PLAYSTATION(R)3 Controller"),
				other = new Pad("Generic USB Joystick"), another = new Pad(XBOX);
		try {
			other.down.add(0); // A or O on a pad of another kind joins nobody
			// Four pads hold their join buttons, but only three join: "other" is of no known kind.
			join(xbox, ouya, ps3, other);
			onGl(() -> {
				assertEquals(3, game.characters.size);
				assertTrue(player(game, xbox) instanceof XboxController);
				assertTrue(player(game, ouya) instanceof OuyaController);
				assertTrue(player(game, ps3) instanceof OuyaController);
				// Unplugging is made by removing the pad from the list and calling disconnected on
				// each controller listener.
				Controllers.getControllers().removeValue(ouya, true);
				for (ControllerListener l : listeners(game)) l.disconnected(ouya);
			});
			Game.frames(4);
			onGl(() -> {
				assertEquals(2, game.characters.size);
				// A new Xbox pad connecting must not take a pad already bound to a player.
				for (ControllerListener l : listeners(game)) l.connected(another);
				assertSame(xbox, ((XboxController) player(game, xbox)).controller);
				assertSame(ps3, ((OuyaController) player(game, ps3)).controller);
			});
		} finally {
			leave(game, xbox, ouya, ps3, other);
		}
	}

	@Test
	public void padsReadTheirPadAndTheirMenuButtonOpensTheMenu() {
		final CanvasLand game = level();
		final Pad xbox = new Pad(XBOX), ouya = new Pad(Ouya.ID);
		final CharacterController main = game.controller;
		try {
			join(xbox, ouya);
			final XboxController x = Game.gl(() -> (XboxController) player(game, xbox));
			final OuyaController o = Game.gl(() -> (OuyaController) player(game, ouya));
			// Xbox button 2 and Ouya BUTTON_U are jumps; the west d-pad and DPAD_RIGHT step the
			// two cubes in opposite directions.
			xbox.down.add(2);
			ouya.down.add(Ouya.BUTTON_U);
			xbox.pov = PovDirection.west;
			ouya.down.add(Ouya.BUTTON_DPAD_RIGHT);
			Game.frames(3);
			onGl(() -> {
				assertTrue(x.getJump() && o.getJump());
				// the d-pad steps each player's cube once per press
				assertEquals(126, game.characters.get(x).cube);
				assertEquals(-126, game.characters.get(o).cube);
				// With x as main controller, its button 7 must open the menu.
				game.controller = x;
				xbox.down.add(7);
			});
			Game.frames(2);
			onGl(() -> {
				assertTrue("Xbox START", game.showMainMenu);
				xbox.down.remove(7);
				game.showMainMenu = false;
				// With o as main, the menu must stay shut for a frame before the Ouya menu button
				// is sent through the listener.
				game.controller = o;
			});
			Game.frames(1);
			onGl(() -> {
				assertFalse(game.showMainMenu);
				for (ControllerListener l : listeners(game)) l.buttonDown(ouya, Ouya.BUTTON_MENU);
			});
			Game.frames(2);
			assertTrue("OUYA menu", Game.gl(() -> game.showMainMenu));
		} finally {
			onGl(() -> game.controller = main);
			leave(game, xbox, ouya);
		}
	}

	@Test
	public void anOuyaPlayerWithoutAPadReadsNoPress() {
		final OuyaController o = new OuyaController();
		// Without init no pad is bound, so no press is read.
		assertFalse(o.getPlaceSmall() || o.getDestroySmall());
		Game.start(); // the pads list needs the application
		final Pad pad = new Pad(Ouya.ID);
		onGl(() -> {
			Controllers.getControllers().add(pad);
			try {
				o.init(1); // one pad: none for the second index
			} finally {
				// The pad is removed in finally, so the shared list is left as found.
				Controllers.getControllers().removeValue(pad, true);
			}
			assertNull(o.controller);
			assertFalse(o.getPlaceSmall() || o.getDestroySmall());
		});
	}

	@Test
	public void padSticksHaveADeadZoneAndButtonsTellPressFromHold() {
		Game.start();
		final Pad pad = new Pad(XBOX), ouyaPad = new Pad(Ouya.ID);
		final XboxController x = new XboxController();
		final OuyaController o = new OuyaController();
		x.controller = pad;
		o.controller = ouyaPad;
		for (float v : new float[] { 0.3f, -0.3f, 0.31f, -0.31f }) {
			// Dead zone: |v| must exceed 0.3, then the reading is inverted; 0.31 gives -0.31, 0.3
			// gives 0.
			float expected = Math.abs(v) > 0.3f ? -v : 0;
			pad.axes.put(0, v);
			pad.axes.put(1, v);
			ouyaPad.axes.put(Ouya.AXIS_LEFT_X, v);
			ouyaPad.axes.put(Ouya.AXIS_LEFT_Y, v);
			assertEquals(expected, x.getHorizontal(), 0);
			assertEquals(expected, x.getDepth(), 0);
			assertEquals(expected, o.getHorizontal(), 0);
			assertEquals(expected, o.getDepth(), 0);
		}
		// Buttons 0 and 1 are held for place and destroy.
		pad.down.add(0);
		pad.down.add(1);
		pressThenHold(x::getPlaceSmall, x::getPlaceLarge);
		pressThenHold(x::getDestroySmall, x::getDestroyLarge);
		pad.down.clear();
		assertFalse(Game.gl(() -> x.getPlaceSmall() || x.getDestroySmall()));
		pad.down.add(0);
		// Pressing again counts as a new press.
		assertTrue("a new press", Game.gl(() -> x.getPlaceSmall()));
	}

	@Test
	public void touchStickFloatsUnderTheFingerAndButtonsActAndHold() {
		final CanvasLand game = level();
		final InputProcessor before = Game.gl(() -> Gdx.input.getInputProcessor());
		final TouchPadController touch = new TouchPadController();
		final CustomTouchPad pad = Game.gl(() -> {
			// render puts the controls on the stage, where the CustomTouchPad is found.
			touch.init(0);
			touch.render(game.camera);
			for (Actor a : Game.stage().getActors()) if (a instanceof CustomTouchPad) return (CustomTouchPad) a;
			return null;
		});
		// An array so the lambda can keep the start angle for the next GL call.
		final double[] angle = new double[1];
		try {
			onGl(() -> {
				Stage stage = Game.stage();
				Vector2 at = stage.screenToStageCoordinates(new Vector2(150, 300));
				stage.touchDown(150, 300, 0, 0);
				assertTrue(pad.isTouched() && pad.isVisible());
				// The pad's corner lies 50 units left of and below the touch, so the stick centres
				// under the finger.
				assertEquals(at.x, pad.getX() + 50, 1e-3f);
				assertEquals(at.y, pad.getY() + 50, 1e-3f);
				assertEquals(0, touch.getHorizontal(), 0);
				stage.touchDragged(210, 300, 0);
				// A 60 px drag right reads as full right, 1.
				assertEquals(1, touch.getHorizontal(), 1e-6f);
				game.character.setController(touch);
				// 90 degrees per shot plus rotation, so a turn past a shot boundary still counts
				// up.
				angle[0] = game.character.getFrontShot() * 90.0 + game.character.getRotation();
			});
			Game.frames(10);
			onGl(() -> {
				game.character.setController(game.controller);
				// After ten frames steered by the touch stick the angle must have grown by over 5
				// degrees.
				assertTrue("steers", game.character.getFrontShot() * 90.0 + game.character.getRotation() > angle[0] + 5);
				Stage stage = Game.stage();
				// A 60 px drag up on screen reads depth -1.
				stage.touchDragged(150, 240, 0);
				assertEquals(-1, touch.getDepth(), 1e-6f);
				stage.touchUp(150, 240, 0, 0);
				assertFalse(pad.isTouched() || pad.isVisible());
				assertEquals(0, touch.getDepth(), 0);
				stage.touchDown(Gdx.graphics.getWidth() / 2, 300, 0, 0); // right of the stick's area
				assertFalse(pad.isVisible());
				stage.touchUp(Gdx.graphics.getWidth() / 2, 300, 0, 0);
				Array<Actor> arrows = new Array<Actor>(); // left, then right
				for (Actor a : stage.getActors()) if (a instanceof ImageButton) arrows.add(a);
				// Each arrow gives -1 or 1 while down, and 0 once both are up.
				press(arrows.first(), true);
				assertEquals(-1, touch.getSwitchCube());
				press(arrows.first(), false);
				press(arrows.peek(), true);
				assertEquals(1, touch.getSwitchCube());
				press(arrows.peek(), false);
				assertEquals(0, touch.getSwitchCube());
				press(Game.find("Jump"), true);
				assertTrue(touch.getJump());
				press(Game.find("Jump"), false);
				press(Game.find("Place"), true);
				// Place and Bomb stay down through pressThenHold.
				press(Game.find("Bomb"), true);
			});
			pressThenHold(touch::getPlaceSmall, touch::getPlaceLarge);
			pressThenHold(touch::getDestroySmall, touch::getDestroyLarge);
			onGl(() -> {
				press(Game.find("Place"), false);
				press(Game.find("Bomb"), false);
				assertFalse(touch.getPlaceSmall() || touch.getDestroySmall() || touch.getJump());
			});
		} finally {
			onGl(() -> {
				// The input processor and back key are restored as they were before the touch
				// controller took input.
				Gdx.input.setInputProcessor(before);
				Gdx.input.setCatchBackKey(false);
			});
		}
	}

	/** A running level, as after Start, under a world name of its own. */
	private static CanvasLand level() {
		final CanvasLand game = Game.start();
		onGl(() -> {
			Config.get().GAME_NAME = "Multiplayer";
			// A world name of its own keeps these saves apart from other tests.
			game.startLevel();
		});
		Game.frames(3); // past the long frame of the start
		return game;
	}

	private static void onGl(final Runnable body) {
		Game.gl(() -> {
			body.run();
			return null;
		});
	}

	private static void hold(int key, int frames) {
		// The key is removed in finally, so a failure cannot leave it down; one frame after lets
		// the level see it up.
		Game.held.add(key);
		try {
			Game.frames(frames);
		} finally {
			Game.held.remove(key);
		}
		Game.frames(1);
	}

	/** Space with a main player that is not on the first keyboard. */
	private static void spaceWithMainOnSecondKeyboard(CanvasLand game) {
		CharacterController main = game.controller;
		game.controller = new KeyBoard2Controller();
		Game.held.add(Keys.SPACE);
		try {
			// seekControllers runs directly on the GL thread with SPACE held while the main player
			// is off the first keyboard.
			game.seekControllers();
		} finally {
			Game.held.remove(Keys.SPACE);
			game.controller = main;
		}
	}

	/** Plugs the pads in and holds each one's join button (A on Xbox, O on the others) for a few frames. */
	private static void join(final Pad... pads) {
		onGl(() -> {
			for (Pad pad : pads) Controllers.getControllers().add(pad);
		});
		// Join buttons held five frames from the test thread, then cleared, with two frames for
		// the release.
		for (Pad pad : pads) pad.down.add(pad.name.equals(XBOX) ? 0 : Ouya.BUTTON_O);
		Game.frames(5);
		for (Pad pad : pads) pad.down.clear();
		Game.frames(2);
	}

	private static void leave(final CanvasLand game, final Pad... pads) {
		onGl(() -> {
			for (Pad pad : pads) Controllers.getControllers().removeValue(pad, true);
			for (ControllerListener l : listeners(game)) Controllers.removeListener(l);
			game.startLevel();
		});
	}

	/** The second players' controllers, which registered as gdx-controllers listeners. */
	private static Array<ControllerListener> listeners(CanvasLand game) {
		Array<ControllerListener> result = new Array<ControllerListener>();
		for (CharacterController c : game.characters.keys()) if (c instanceof ControllerListener) result.add((ControllerListener) c);
		return result;
	}

	/** The one second player's controller bound to this pad. */
	private static CharacterController player(CanvasLand game, Pad pad) {
		Array<CharacterController> found = new Array<CharacterController>();
		// A controller is on a pad when its controller field is that very Pad object.
		for (CharacterController c : game.characters.keys()) if (pad == (c instanceof XboxController ? ((XboxController) c).controller
				: c instanceof OuyaController ? ((OuyaController) c).controller : null)) found.add(c);
		assertEquals("players on " + pad.name, 1, found.size);
		return found.first();
	}

	/** Polls a held button with a clock of 0.3 s a frame: the press counts once, the hold once, past a second. */
	private static void pressThenHold(final Callable<Boolean> small, final Callable<Boolean> large) {
		Game.gl(() -> {
			final Graphics real = Gdx.graphics;
			final boolean empty = Time.emptyDelta;
			// getRawDeltaTime answers 0.3 s; every other call goes to the real Graphics.
			Gdx.graphics = (Graphics) Proxy.newProxyInstance(Graphics.class.getClassLoader(), new Class<?>[] { Graphics.class },
					(proxy, m, args) -> m.getName().equals("getRawDeltaTime") ? 0.3f : m.invoke(real, args));
			// emptyDelta is off while the fake clock runs; both are restored in finally.
			Time.emptyDelta = false;
			try {
				// The first poll is the press; the five after it, at 0.6 to 1.8 s, never press
				// again and hold only at the third, 1.2 s, the first past a second.
				assertTrue("press", small.call());
				for (int frame = 1; frame <= 5; frame++) {
					assertFalse(small.call());
					assertEquals("hold, at 1.2 s", frame == 3, large.call());
				}
			} finally {
				Gdx.graphics = real;
				Time.emptyDelta = empty;
			}
			return null;
		});
	}

	private static void press(Actor button, boolean down) {
		Vector2 at = button.localToStageCoordinates(new Vector2(button.getWidth() / 2, button.getHeight() / 2));
		button.getStage().stageToScreenCoordinates(at);
		// Pointer 1 keeps these touches apart from pointer 0, which the stick tests use.
		if (down) button.getStage().touchDown((int) at.x, (int) at.y, 1, 0);
		else button.getStage().touchUp((int) at.x, (int) at.y, 1, 0);
	}
}
