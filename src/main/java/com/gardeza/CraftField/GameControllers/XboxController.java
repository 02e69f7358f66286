/*
 * Turns one game controller's sticks, buttons and direction pad into the CharacterController
 * queries by polling it, and the stick, jump and switch queries return neutral values while no
 * controller is bound. init registers this object for controller events and binds the pad at the
 * given index; the connected and disconnected callbacks then keep that binding and the
 * disconnected flag current. Within a frame, getPlaceSmall must be called before getPlaceLarge,
 * and getDestroySmall before getDestroyLarge: the Small query starts a timer at the press and the
 * Large query only advances a timer that was started. menuControls reuses the same queries to
 * drive the main menu cursor.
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

public class XboxController implements CharacterController, ControllerListener {

    public Controller controller;
    public boolean disconnected = false;

    private float placeTime = 0, destroyTime = 0;

    boolean releasePlace = true;


    @Override
    public float getHorizontal() {

        //Check if we have a controller
        if (controller == null) {
            return 0;
        }

        // Axis 1 is negated and used for horizontal movement. Readings within ±0.3 count as zero,
        // so 0.25 returns 0 and -0.5 returns -0.5.
        float speed = -controller.getAxis(1);

        // Ignore small stick movements (dead zone)
        if ((speed > 0.3f) || (speed < -0.3f)) {
            return speed;
        } else {
            return 0;
        }
    }

    @Override
    public float getDepth() {

        if (controller == null) {
            return 0;
        }

        // Axis 0 is negated and uses the same ±0.3 dead zone as getHorizontal.
        float speed = -controller.getAxis(0);

        if ((speed > 0.3f) || (speed < -0.3f)) {
            return speed;
        } else {
            return 0;
        }
    }

    @Override
    public boolean getPlaceSmall() {

        // A placeTime of 0 means not held. On the first held frame it stores the frame delta, for
        // example 0.016, so true is returned only once per press; releasing the button resets it
        // to 0.
        boolean res = controller.getButton(0);

        if (!res) {
            placeTime = 0;
        } else if (placeTime == 0) {
            placeTime = Time.getDelta();
            return true;
        }

        return false;
    }

    @Override
    public boolean getPlaceLarge() {
        // The timer only runs after getPlaceSmall has started it. From 0.016, adding 0.016 per
        // call reaches 1.008 after 62 calls and returns true once; after that placeTime is at
        // least 1, so the query stays false until release.
        if (placeTime > 0 && placeTime < 1) {
            placeTime += Time.getDelta();
            if (placeTime > 1) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean getDestroySmall() {

        // Button 1 drives destroy with the same one-shot timer as place on button 0.
        boolean res = controller.getButton(1);

        if (!res) {
            destroyTime = 0;
        } else if (destroyTime == 0) {
            destroyTime = Time.getDelta();
            return true;
        }

        return false;
    }

    @Override
    public boolean getDestroyLarge() {
        if (destroyTime > 0 && destroyTime < 1) {
            destroyTime += Time.getDelta();
            if (destroyTime > 1) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean getJump() {

        if (controller == null) {
            return false;
        }

        return controller.getButton(2);
    }

    @Override
    public void init(int id) {
        if (Ouya.runningOnOuya) {
            System.out.println("Running on Ouya!");
        }

        //Add listener
        Controllers.addListener(this);

        // Binds the controller at position id in the list of connected controllers, so id must be
        // below the number connected.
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

        int switchCube = 0;

        if (controller != null) {

            // Left on the first direction pad gives -1 and right gives 1; any other direction, or
            // no controller, gives 0.
            if (controller.getPov(0) == (Xbox360Pad.BUTTON_DPAD_LEFT)) {
                switchCube = -1;
            } else if (controller.getPov(0) == (Xbox360Pad.BUTTON_DPAD_RIGHT)) {
                switchCube = 1;
            }

        }

        return switchCube;
    }

    @Override
    public void setAsInput() {

    }

    @Override
    public void menuControls() {
        MainMenu.get().viewCursor();
        MainMenu.get().moveX(getHorizontal());
        MainMenu.get().moveY(getDepth());

        // getPlaceSmall is true only on the first held frame. The second call below then sees the
        // timer already set, so the menu is pressed once per press.
        if (releasePlace && getPlaceSmall()) {
            MainMenu.get().press();
        }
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
    public void connected(Controller controller) {
        // A newly connected controller is taken only when none is bound yet.
        if (this.controller == null) this.controller = controller;
    }

    @Override
    public void disconnected(Controller controller) {
        // Only this player's pad counts; the flag stays set, because connected does not clear it.
        if (controller == this.controller) disconnected = true;
    }

    /**
     * The rest of the callbacks return false, so no event is consumed; input is read by polling
     * instead.
     */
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
    public boolean povMoved(Controller controller, int povIndex, PovDirection value) {
        return false;
    }

    @Override
    public boolean xSliderMoved(Controller controller, int sliderIndex, boolean value) {
        return false;
    }

    @Override
    public boolean ySliderMoved(Controller controller, int sliderIndex, boolean value) {
        return false;
    }

    @Override
    public boolean accelerometerMoved(Controller controller, int accelerometerIndex, Vector3 value) {
        return false;
    }
}
