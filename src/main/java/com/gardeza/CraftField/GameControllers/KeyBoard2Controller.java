/*
 * Keyboard player on I/J/K/L to move, Enter to place, backslash to destroy, period to jump, M and
 * comma to switch cubes, and Backspace to leave, so it can share a keyboard with
 * KeyBoardController. Every call polls Gdx.input directly. Place and destroy each keep a timer
 * that turns one hold into a single short action, plus one long action after a second.
 */
package com.gardeza.CraftField.GameControllers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.gardeza.CraftField.GUI.MainMenu;
import com.gardeza.CraftField.Time;

/**
 * Multiple characters per keyboard!?
 * 
 */
public class KeyBoard2Controller implements CharacterController {

	int id;
	
	boolean disconnected = false;
	
	private float placeTime = 0.0f;
	private float destroyTime = 0.0f;
		
	public KeyBoard2Controller() { }
	
	@Override
	public float getHorizontal() {
		// J gives 1 and L gives -1; J wins when both are held.
		return Gdx.input.isKeyPressed(Keys.J) ? 1 : Gdx.input.isKeyPressed(Keys.L) ? -1 : 0; 
	}

	@Override
	public void menuControls() {
		MainMenu.get().viewCursor();	
				
		MainMenu.get().moveX(getHorizontal()); // positive axis
		MainMenu.get().moveY(getDepth());
		
		if (getPlaceSmall()) {
			MainMenu.get().press();
		}
	}
	
	@Override
	public String getID() {
		return "Keyboard2";
	}

	@Override
	public boolean showMainMenu() {
		return Gdx.input.isKeyPressed(Keys.ESCAPE);
	}

	@Override
	public boolean isDisconnected() {
		// pressing backspace
		if (Gdx.input.isKeyPressed(Keys.BACKSPACE)) {
			// Latches: once Backspace has been seen, this instance reports disconnected for good.
			disconnected = true;
		}
		
		return disconnected;
	}

	@Override
	public float getDepth() {
		return Gdx.input.isKeyPressed(Keys.I) ? 1 : Gdx.input.isKeyPressed(Keys.K) ? -1 : 0; 
	}

	@Override
	public boolean getPlaceSmall() {
		// enter key
		boolean res = Gdx.input.isKeyPressed(Keys.ENTER);

		// placeTime is 0 while Enter is up. The first pressed frame stores that frame's delta and
		// returns true, and later frames return false until release. If that delta is 0, the next
		// frame fires again.
		if (!res) {
			placeTime = 0.0f;
		}else if (placeTime == 0.0f){
			placeTime = Time.getDelta();
			return true;
		}		
		
		return false;
	}

	@Override
	public boolean getPlaceLarge() {
		// Needs getPlaceSmall polled every frame to clear the timer on release. With a 0.016 s
		// delta the timer passes 1 after about 62 held frames, and this returns true that once.
		if (placeTime > 0f && placeTime < 1f) {
			placeTime += Time.getDelta();
			
			if (placeTime > 1f) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public boolean getDestroySmall() {
		boolean res = Gdx.input.isKeyPressed(Keys.BACKSLASH);

		if (!res) {
			destroyTime = 0.0f;
		}else if (destroyTime == 0.0f){
			destroyTime = Time.getDelta();
			return true;
		}
		
		return false;
	}

	@Override
	public boolean getDestroyLarge() {
		if (destroyTime > 0f && destroyTime < 1f) {
			destroyTime += Time.getDelta();
			
			if (destroyTime > 1f) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean getJump() {		
		return Gdx.input.isKeyPressed(Keys.PERIOD);
	}

	@Override
	public void init(int id) {
		this.id = id;
	}
	
	@Override
	public void render(PerspectiveCamera camera) {
		// nothing to render
	}

	@Override
	public void pause() {
		// nothing to pause
	}

	@Override
	public void resume() {
		// nothing to resume
	}

	@Override
	public void resize(int width, int height) {
		// nothing to adjust
	}

	@Override
	public int getSwitchCube() {
		return Gdx.input.isKeyPressed(Keys.M) ? -1 : Gdx.input.isKeyPressed(Keys.COMMA) ? 1 : 0;
	}

	@Override
	public void setAsInput() {
		
	}

}
