/*
 * Starts one LWJGL CanvasLand per JVM and gives tests ways to drive it from the test thread. start
 * loads the natives, opens the window and, on the GL thread, swaps in a Gdx.input proxy and a
 * popup recorder. gl hands each body to the GL thread and waits for it, frames waits out whole
 * frames, and find and click reach the widgets of the current input stage. Keys in held and text
 * in popups are shared by every test in the run.
 */
package com.gardeza.CraftField;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl.LwjglNativesLoader;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.gardeza.CraftField.Debug.ErrorHandler;
import com.gardeza.CraftField.Debug.Popup;
import com.gardeza.CraftField.GameControllers.KeyBoardController;

/**
 * The desktop start shared by the desktop tests (LWJGL keeps one Display per JVM): the game as
 * DesktopLauncher starts it, test bodies run on its GL thread, keys held through Gdx.input, and
 * the popups it shows. Skipped where libGDX's native libraries do not load.
 */
public final class Game {
	public static CanvasLand game;
	/**
	 * Key codes a test holds down; isKeyPressed reports them as pressed alongside the real
	 * keyboard.
	 */
	public static final Set<Integer> held = new HashSet<Integer>();
	/**
	 * Every popup text, one per line, in the order shown.
	 */
	public static final StringBuilder popups = new StringBuilder();
	private static Throwable noNatives;

	public static synchronized CanvasLand start() {
		// Loading is tried only once; after a failure every later start skips its test through
		// Assume.
		if (game == null && noNatives == null) {
			try {
				LwjglNativesLoader.load();
			} catch (Throwable t) {
				// Remembered: a second load would not try again, and pass.
				noNatives = t;
			}
		}
		if (noNatives != null) Assume.assumeNoException("libGDX natives do not load here", noNatives);
		if (game == null) {
			LwjglApplicationConfiguration cfg = new LwjglApplicationConfiguration();
			cfg.useGL20 = true;
			cfg.width = 1280;
			cfg.height = 720;
			// With forceExit off, closing the app does not call System.exit on the test JVM.
			cfg.forceExit = false;
			game = new CanvasLand(new KeyBoardController(), false);
			new LwjglApplication(game, cfg);
			gl(new Callable<Void>() {
				public Void call() {
					final Input real = Gdx.input;
					// Only isKeyPressed is changed; every other Input call goes through to the
					// real input unchanged.
					Gdx.input = (Input) Proxy.newProxyInstance(Input.class.getClassLoader(), new Class<?>[] { Input.class },
							new InvocationHandler() {
								public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
									if (m.getName().equals("isKeyPressed")) {
										return held.contains(args[0]) || (Boolean) m.invoke(real, args);
									}
									return m.invoke(real, args);
								}
							});
					ErrorHandler.setPopup(new Popup() {
						public void show(String text) {
							popups.append(text).append('\n');
						}
					});
					return null;
				}
			});
		}
		return game;
	}

	/** Runs the body on the GL thread before the next frame and returns its result. */
	public static <T> T gl(final Callable<T> body) {
		// Slot 0 holds the body's result and slot 1 anything it threw.
		final Object[] result = new Object[2];
		final CountDownLatch done = new CountDownLatch(1);
		Gdx.app.postRunnable(new Runnable() {
			public void run() {
				try {
					result[0] = body.call();
				} catch (Throwable t) {
					result[1] = t;
				}
				done.countDown();
			}
		});
		try {
			// Waits at most 120 seconds, failing the test if the GL thread never runs the body.
			if (!done.await(120, TimeUnit.SECONDS)) throw new AssertionError("GL thread did not answer");
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// A body that threw is rethrown here as an AssertionError, on the test thread.
		if (result[1] != null) throw new AssertionError((Throwable) result[1]);
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** Lets n frames render. */
	public static void frames(int n) {
		for (int i = 0; i < n; i++) {
			// Each posted runnable runs before a later frame, and the next is posted only after
			// the last finished, so n calls let n frames pass.
			gl(new Callable<Void>() {
				public Void call() {
					return null;
				}
			});
		}
	}

	/** The stage that takes the input now (the menu's, or the touch controller's). */
	public static Stage stage() {
		// The cast assumes the input processor is a Stage.
		return (Stage) Gdx.input.getInputProcessor();
	}

	/** The visible button or label of the input stage showing this text, or null. */
	public static Actor find(String text) {
		return find(stage().getRoot(), text);
	}

	private static Actor find(Group group, String text) {
		for (Actor actor : group.getChildren()) {
			// An invisible actor is skipped together with its children, so hidden groups are never
			// searched.
			if (!actor.isVisible()) continue;
			if (actor instanceof TextButton && text.equals(((TextButton) actor).getText().toString())) return actor;
			if (actor instanceof Label && text.equals(((Label) actor).getText().toString())) return actor;
			if (actor instanceof Group) {
				Actor found = find((Group) actor, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Presses and releases the pointer on the middle of the actor, in screen coordinates. */
	public static void click(Actor actor) {
		Stage stage = actor.getStage();
		Vector2 at = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
		stage.stageToScreenCoordinates(at);
		// touchDown and touchUp take screen coordinates, hence the conversion from stage
		// coordinates first.
		stage.touchDown((int) at.x, (int) at.y, 0, Input.Buttons.LEFT);
		stage.touchUp((int) at.x, (int) at.y, 0, Input.Buttons.LEFT);
	}
}
