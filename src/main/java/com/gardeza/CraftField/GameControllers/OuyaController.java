/*
 * Gamepad player backed by a libGDX Controller whose axes and buttons are polled. It is also
 * registered as a ControllerListener, so menu presses and disconnects arrive as events. init binds
 * the device at the player's index, setAsInput binds the first device with the expected name, and
 * connected fills an empty slot. While controller is null, the getters return neutral values and
 * menuControls does nothing.
 */
package com.gardeza.CraftField.GameControllers;

import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.controllers.PovDirection;
import com.badlogic.gdx.controllers.mappings.Ouya;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector3;
import com.gardeza.CraftField.GUI.MainMenu;
import com.gardeza.CraftField.Time;

public class OuyaController implements CharacterController, ControllerListener {

	/**
	 * Null until init, setAsInput or connected binds a device.
	 */
	public Controller controller;
	public boolean disconnected = false;
	
	private float placeTime = 0.0f;
	private float destroyTime = 0.0f;

	boolean releasePlace = true;

	// set when the menu button was pressed, consumed by showMainMenu
	boolean menuButtonPressed = false;

	public OuyaController() { }

	@Override
	public float getHorizontal() {
		float axis = 0;

		if (controller == null) {
			axis = 0;
		}else{
			// invert x axis
			axis = -controller.getAxis(Ouya.AXIS_LEFT_X);

			// Readings within ±0.3 are zeroed without rescaling, so a raw -0.5 gives 0.5, a raw
			// 0.2 gives 0, and output jumps from 0 to just past 0.3.
			if (axis > 0.3f || axis < -0.3f) {
				// fine
			}else{
				axis = 0;
			}	
		}
		
		return axis;
	}

	@Override
	public float getDepth() {
		float axis = 0;

		if (controller == null) {
			axis = 0;
		}else{
			// invert y axis
			axis = -controller.getAxis(Ouya.AXIS_LEFT_Y);

			if (axis > 0.3f || axis < -0.3f) {
				// fine
			}else{
				axis = 0;
			}	
		}

		return axis;
	}

	@Override
	public boolean getPlaceSmall() {
		boolean res = controller == null ? false : controller.getButton(Ouya.BUTTON_O); 

		// Only the first frame with O down returns true; releasing resets placeTime, and with no
		// controller the button reads as up.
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
		// Returns true once, when a hold begun in getPlaceSmall passes one second; it needs
		// getPlaceSmall polled each frame to clear the timer.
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
		boolean res = controller == null ? false : controller.getButton(Ouya.BUTTON_A);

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
		return controller == null ? false : controller.getButton(Ouya.BUTTON_U);
	}

	@Override
	public void init(int id) {
		if (Ouya.runningOnOuya) {
			System.out.println("Running on Ouya!");
		}

		// An index beyond the connected devices leaves controller null, and the listener is added
		// only when a device is bound.
		if (Controllers.getControllers().size > id) {
			// take first, second, ...
			controller = Controllers.getControllers().get(id);
			Controllers.addListener(this);
		}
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
		int diff = 0;
		
		if (controller != null) {
			// Left wins over right, and the step repeats on every frame the pad is held.
			if (controller.getButton(Ouya.BUTTON_DPAD_LEFT)) {
				diff = -1;
			}else if (controller.getButton(Ouya.BUTTON_DPAD_RIGHT)) {
				diff = +1;			
			}else{
				diff = 0;
			}
		}
		
		return diff;
	}

	@Override
	public void setAsInput() {
		if (controller == null) {
			for(int i=0;i < Controllers.getControllers().size;i++) {
				Controller current = Controllers.getControllers().get(i);
				
				// Only devices reporting exactly this name are taken; the loop binds the first
				// match and returns.
				if (!current.getName().equals("OUYA Game Controller")) {
					continue;
				}
				
				controller = Controllers.getControllers().get(i);
				Controllers.addListener(this);
				return;
			}
		}
	}

	@Override
	public void menuControls() {
		if (controller != null) {
			MainMenu.get().viewCursor();	

			MainMenu.get().moveX(getHorizontal()); // positive axis
			MainMenu.get().moveY(getDepth());

			// Each getPlaceSmall call updates placeTime, and only the first call after O goes down
			// returns true, so one hold presses the menu once.
			if (releasePlace) {
				if (getPlaceSmall()) {
					MainMenu.get().press();
				}
			}
			releasePlace = !getPlaceSmall();
		}
	}

	@Override
	public String getID() {
		return controller.toString();
	}

	@Override
	public boolean showMainMenu() {
		boolean show = false;

		// Consumes the flag set by buttonDown, so each menu press makes exactly one call return
		// true.
		if (menuButtonPressed) {
			menuButtonPressed = false;
			show = true;
		}

		return show;
	}

	@Override
	public boolean isDisconnected() {
		return disconnected;
	}

	@Override
	public void connected(Controller controller) {
		// Binds the new controller only when none is bound; the disconnected flag is left unchanged.
		if (this.controller == null) this.controller  = controller;
	}

	@Override
	public void disconnected(Controller controller) {
		// Only this player's pad counts. Latches true; nothing in this class ever resets it.
		if (controller == this.controller) disconnected = true;
	}

	@Override
	public boolean buttonDown(Controller controller, int buttonCode) {
		// The listener is global and hears every pad, so presses from other players' controllers
		// are ignored here.
		if (Ouya.BUTTON_MENU == buttonCode && controller == this.controller) {
			menuButtonPressed = true;
		}
		
		return false;
	}

	@Override
	public boolean buttonUp(Controller controller, int buttonCode) {
		return false;
	}

	@Override
	public boolean axisMoved(Controller controller, int axisCode, float value) {
		return false;
	}

	@Override
	public boolean povMoved(Controller controller, int povCode,
			PovDirection value) {
		return false;
	}

	@Override
	public boolean xSliderMoved(Controller controller, int sliderCode,
			boolean value) {
		return false;
	}

	@Override
	public boolean ySliderMoved(Controller controller, int sliderCode,
			boolean value) {
		return false;
	}

	@Override
	public boolean accelerometerMoved(Controller controller,
			int accelerometerCode, Vector3 value) {
		return false;
	}

}
