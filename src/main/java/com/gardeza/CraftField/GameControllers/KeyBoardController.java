/*
 * Keyboard player on W/A/S/D to move, Space to place, left Ctrl to destroy, C to jump, Z and X to
 * switch cubes, and 1 to leave. Every call polls Gdx.input directly. Place and destroy each keep a
 * timer that turns one hold into a single short action, plus one long action once the hold passes
 * a second.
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
public class KeyBoardController implements CharacterController {

	int id;
	
	boolean disconnected = false;
	
	private float placeTime = 0.0f;
	private float destroyTime = 0.0f;
		
	public KeyBoardController() { }
	
	@Override
	public float getHorizontal() {		
		// A gives 1 and D gives -1; A wins when both are held.
		return Gdx.input.isKeyPressed(Keys.A) ? 1 : Gdx.input.isKeyPressed(Keys.D) ? -1 : 0; 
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
		return "Keyboard";
	}

	@Override
	public boolean showMainMenu() {
		return Gdx.input.isKeyPressed(Keys.ESCAPE);
	}

	@Override
	public boolean isDisconnected() {
		// pressing 1
		if (Gdx.input.isKeyPressed(Keys.NUM_1)) {
			// Latches: after 1 is pressed once, this instance stays disconnected.
			disconnected = true;
		}
		
		return disconnected;
	}

	@Override
	public float getDepth() {
		return Gdx.input.isKeyPressed(Keys.W) ? 1 : Gdx.input.isKeyPressed(Keys.S) ? -1 : 0; 
	}

	@Override
	public boolean getPlaceSmall() {
		// space key
		boolean res = Gdx.input.isKeyPressed(Keys.SPACE);

		// Only the first frame with Space down returns true, because it stores a nonzero delta in
		// placeTime. Releasing resets the timer to 0 for the next press.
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
		// Grows placeTime only during a hold begun in getPlaceSmall. It returns true on the single
		// frame the total first exceeds one second, then stays false until release.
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
		// Destroy repeats the placing scheme with its own destroyTime, so both actions can be
		// timed at once.
		boolean res = Gdx.input.isKeyPressed(Keys.CONTROL_LEFT);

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
		return Gdx.input.isKeyPressed(Keys.C);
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
		// Not edge-triggered: Z or X returns its step on every frame it is held; Z wins over X.
		return Gdx.input.isKeyPressed(Keys.Z) ? -1 : Gdx.input.isKeyPressed(Keys.X) ? 1 : 0;
	}

	@Override
	public void setAsInput() {
		
	}

}
