/*
 * Reads one gamepad for a player by polling it. Movement comes from two stick axes with a 0.3 dead
 * zone. Place and destroy come from buttons 0 and 1, jump from button 2, the menu from button 7,
 * and block switching from the first POV hat. init picks the controller by index and registers the
 * object as a listener; after that, connected binds a new pad only when none is held, and
 * disconnected raises the flag that isDisconnected reports. The small and large place and destroy
 * queries share one hold timer per button, so each small query has to be polled every frame before
 * its large one.
 */
package com.gardeza.CanvasLand.GameControllers;

import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.controllers.PovDirection;
import com.badlogic.gdx.controllers.mappings.Ouya;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector3;
import com.gardeza.CanvasLand.GUI.MainMenu;
import com.gardeza.CanvasLand.Time;

public class XboxController implements CharacterController, ControllerListener{
	
	public Controller controller;

	
	public boolean disconnected = false;
	
	/**
	 * Seconds the place button has been held, where 0 means released; getPlaceLarge never reads
	 * the button, so only getPlaceSmall resets this on release.
	 */
	private float placeTime = 0;
	private float destroyTime = 0;

	@Override
	public float getHorizontal() {
		if(controller == null) return 0;
		// Axis 1 is negated, and anything within ±0.3 counts as zero, so a raw 0.25 gives 0 and a
		// raw -0.5 gives 0.5.
		float res = -controller.getAxis(1);
		if(res > .3f || res < -.3f) return res;
		else return 0;
	}

	@Override
	public float getDepth() {
		if(controller == null) return 0;
		float res = -controller.getAxis(0);
		if(res > .3f || res < -.3f) return res;
		else return 0;
	}

	@Override
	public boolean getPlaceSmall() {
		boolean res = controller.getButton(0);
		// The first pressed frame starts the timer at one frame's delta and reports a press; later
		// held frames return false until the button is released and the timer drops back to 0.
		if(!res)
			placeTime = 0;
		else if(placeTime == 0) {
			placeTime = Time.getDelta();
			return true;
		}
		return false;
	}
	
	@Override
	public boolean getPlaceLarge() {
		// Counts only while the timer is started and still under one second, adding frame time
		// until it passes 1; that single frame returns true, and afterwards the timer stays above
		// 1 until release, so at 0.016 s per frame it fires once after about 62 frames.
		if(placeTime > 0 && placeTime < 1) {
			placeTime += Time.getDelta();
			if(placeTime > 1) 
				return true;
		} 
		return false;
	}

	@Override
	public boolean getDestroySmall() {
		// Same hold timer as placing, kept in destroyTime for button 1.
		boolean res = controller.getButton(1);
		if(!res)
			destroyTime = 0;
		else if(destroyTime == 0) {
			destroyTime = Time.getDelta();
			return true;
		}
		return false;
	}

	@Override
	public boolean getDestroyLarge() {
		// Mirrors getPlaceLarge: fires once, on the frame the destroy hold passes one second.
		if(destroyTime > 0 && destroyTime < 1) {
			destroyTime += Time.getDelta();
			if(destroyTime > 1)
				return true;
		}
		return false;
	}
	
	@Override
	public boolean getJump() {
		if(controller == null) return false;
		return controller.getButton(2);
	}

	@Override
	public void init(int id) {
		//Check if ouya build
		if(Ouya.runningOnOuya){
			System.out.println("Running on Ouya!");
	
		}
		
		Controllers.addListener(this);
		
		// Needs at least id+1 connected controllers, since libGDX's Array.get throws for an index
		// past the end.
		controller = Controllers.getControllers().get(id);
		
	}
	
	@Override
	public void render(PerspectiveCamera camera) {
		
	}
	
	@Override
	public void pause() {
		
	}
	
	@Override
	public void resume() {
		
	}
	
	@Override
	public void resize(int width, int height) {
		
	}

	@Override
	public int getSwitchCube() {
		// Gives -1 for left, 1 for right, and 0 for any other hat direction or when no controller
		// is bound.
		int i = 0;
		if(controller != null) {
			if(controller.getPov(0) == Xbox360Pad.BUTTON_DPAD_LEFT) i = -1;
			else if(controller.getPov(0) == Xbox360Pad.BUTTON_DPAD_RIGHT) i = 1;
		}
		return i;
	}

	@Override
	public void setAsInput() {
		
	}

	boolean releasePlace = true;
	
	@Override
	public void menuControls() {
		MainMenu.viewCursor();
		MainMenu.moveX(getHorizontal());
		MainMenu.moveY(getDepth());
		// A menu press is sent only when the previous call left releasePlace true and
		// getPlaceSmall reports a fresh press; releasePlace is then recomputed from a second poll.
		if(releasePlace && getPlaceSmall())
			MainMenu.press();
		releasePlace = !getPlaceSmall();
	}

	@Override
	public String getID() {
		return controller.toString();
	}

	@Override
	public boolean showMainMenu() {
		return controller.getButton(7);
	}

	@Override
	public boolean isDisconnected() {
		return disconnected;
	}
	
	@Override
	public boolean buttonDown(Controller controller, int buttonCode) {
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
	public boolean povMoved(Controller controller, int povCode,	PovDirection value) {
		return false;
	}

	@Override
	public boolean xSliderMoved(Controller controller, int sliderCode,	boolean value) {
		return false;
	}

	@Override
	public boolean ySliderMoved(Controller controller, int sliderCode,	boolean value) {
		return false;
	}

	@Override
	public boolean accelerometerMoved(Controller controller, int accelerometerCode, Vector3 value) {
		return false;
	}

	@Override
	public void connected(Controller controller) {
		// A newly connected controller is taken only when none is bound yet. The disconnected flag
		// is not cleared here.
		if(this.controller == null) this.controller = controller;
	}

	@Override
	public void disconnected(Controller controller) {
		// Set only when this player's own controller disconnects.
		if(controller == this.controller) disconnected = true;
	}
}
