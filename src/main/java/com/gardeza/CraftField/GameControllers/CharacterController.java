/*
 * Per-player input source polled by the game. It covers movement axes, place and destroy in short
 * and held variants, cube switching, jump, menu navigation and a disconnect flag, plus lifecycle
 * hooks from the application.
 */
package com.gardeza.CraftField.GameControllers;

import com.badlogic.gdx.graphics.PerspectiveCamera;

public interface CharacterController {
    public float getHorizontal();
    public float getDepth();
    public boolean getPlaceSmall();
    public boolean getPlaceLarge();
    public boolean getDestroySmall();
    public boolean getDestroyLarge();
    public int getSwitchCube();
    public boolean getJump();
    public void init(int id);

    // for hiding/showing main menu
    public boolean showMainMenu();

    public void menuControls();

    public boolean isDisconnected();

    // misc stuff
    public void render(PerspectiveCamera camera);

    public String getID();

    // lifecycle methods
    public void pause();
    public void resume();
    public void resize(int width, int height);

    public void setAsInput();
}
