package com.gardeza.CraftField.GameControllers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.gardeza.CraftField.Config;
import com.gardeza.CraftField.Time;

/** TouchPadController
 *  A class that implements CharacterController and therefore
 *  gets several inputs from a touch pad and other buttons
 *  like a place block button and a move left and move right button
 */
public class TouchPadController implements CharacterController
{
    private Stage stage;
    private Texture arrowLeft, arrowRight;
    private Skin arrowSkinLeft, arrowSkinRight;
    private ImageButton.ImageButtonStyle arrowStyleLeft, arrowStyleRight;
    private CustomTouchPad touchpad;
    private Skin touchpadSkin;
    private CustomTouchPad.TouchpadStyle touchpadStyle;
    private Drawable touchBackground;
    private Drawable touchKnob;
    private Button leftButton;
    private Button rightButton;
    private Button jumpButton;
    private Button placeButton;
    private Button bombButton;
    /**
     * Zero means the button is up or its press has not been reported yet. Otherwise the value is
     * the seconds it has been held, which the matching Large method adds to.
     */
    private float placeTime = 0, destroyTime = 0;

    @Override
    public void init(int id)
    {
        // Create skin for the text buttons and set up their styles
        Skin prepSkin = new Skin();
        prepSkin.add("default", Config.get().FONT);
        TextButton.TextButtonStyle textButtonStyle = new TextButton.TextButtonStyle();
        textButtonStyle.downFontColor = Color.RED;
        textButtonStyle.fontColor = Color.WHITE;
        textButtonStyle.overFontColor = Color.YELLOW;
        textButtonStyle.font = prepSkin.getFont("default");
        prepSkin.add("default", textButtonStyle);

        // Set up the bomb button and set its location
        bombButton = new TextButton("Bomb", textButtonStyle);
        bombButton.setPosition(1550, 300);
        // Scene2d ignores scale on actors without transform, so setTransform(true) must come
        // before setScale(3) for the scale to show.
        bombButton.setTransform(true);
        bombButton.setScale(3);

        // Set up the place button and set its location
        placeButton = new TextButton("Place", textButtonStyle);
        placeButton.setPosition(1550, 500);
        placeButton.setTransform(true);
        placeButton.setScale(3);

        // Set up the jump button and set its location
        jumpButton = new TextButton("Jump", textButtonStyle);
        jumpButton.setPosition(1550, 700);
        jumpButton.setTransform(true);
        jumpButton.setScale(3);

        // Create the skin for the left arrow button
        arrowLeft = new Texture(Gdx.files.internal("textures/arrow-left.png"));
        arrowSkinLeft = new Skin();
        arrowSkinLeft.add("imageUp", arrowLeft);

        // Set up the style for the left arrow button and set its location
        arrowStyleLeft = new ImageButton.ImageButtonStyle();
        arrowStyleLeft.imageUp = arrowSkinLeft.getDrawable("imageUp");
        // The down image is the same drawable, so the arrows do not change look when pressed.
        arrowStyleLeft.imageDown = arrowSkinLeft.getDrawable("imageUp");
        leftButton = new ImageButton(arrowStyleLeft);
        leftButton.setPosition(650, 30);
        leftButton.setTransform(true);
        leftButton.setScale(1);

        // Create the skin for the right arrow button
        arrowRight = new Texture(Gdx.files.internal("textures/arrow-right.png"));
        arrowSkinRight = new Skin();
        arrowSkinRight.add("imageUp", arrowRight);

        // Set up the style for the right arrow button and set its location
        arrowStyleRight = new ImageButton.ImageButtonStyle();
        arrowStyleRight.imageUp = arrowSkinRight.getDrawable("imageUp");
        arrowStyleRight.imageDown = arrowSkinRight.getDrawable("imageUp");
        rightButton = new ImageButton(arrowStyleRight);
        rightButton.setPosition(1100, 30);
        rightButton.setTransform(true);
        rightButton.setScale(1);

        // Create the skin and style for the touchpad
        touchpadSkin = new Skin();
        touchpadSkin.add("touchBackground", new Texture(Gdx.files.internal("textures/touchBackground.png")));
        touchpadSkin.add("touchKnob", new Texture(Gdx.files.internal("textures/touchKnob.png")));
        touchpadStyle = new CustomTouchPad.TouchpadStyle();
        touchBackground = touchpadSkin.getDrawable("touchBackground");
        touchKnob = touchpadSkin.getDrawable("touchKnob");
        touchpadStyle.background = touchBackground;
        touchpadStyle.knob = touchKnob;

        // Create the touchpad and set its location
        touchpad = new CustomTouchPad(0, touchpadStyle);
        // The pad is 100 by 100, so its centre is at local (50, 50), which the listener's offsets
        // of 50 rely on.
        touchpad.setBounds(100, 100, 100, 100);

        // Create stage and add all objects
        stage = new Stage(2000, 1000, true);
        stage.addActor(bombButton);
        stage.addActor(placeButton);
        stage.addActor(jumpButton);
        stage.addActor(touchpad);
        stage.addActor(leftButton);
        stage.addActor(rightButton);

        // Add a listener so all touches on the screen will be processed
        stage.addListener(new InputListener()
        {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button)
            {
                // In scene2d, only a touchDown that returns true makes this listener receive that
                // touch's drag and up events.
                boolean handled = false;

                // If the user touched the left part of the screen and the touchpad is not already touched,
                // take this point as the start of the touch and process it
                if (x < 600 && !touchpad.isTouched())
                {
                    // This centres the pad on the touch. For example, a touch at (300, 400) puts
                    // the pad at (250, 350), and local (50, 50) puts the knob at rest.
                    touchpad.setPosition(x - 50, y - 50);
                    touchpad.setVisible(true);
                    touchpad.setTouched(true);
                    touchpad.calculatePositionAndValue(50, 50, false);
                    handled = true;
                }

                return handled;
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer)
            {
                // If the touchpad is touched, get the new position of the touch and process it
                if (touchpad.isTouched())
                {
                    // Stage coordinates are made local to the pad by subtracting its origin.
                    touchpad.calculatePositionAndValue(x - touchpad.getX(), y - touchpad.getY(), false);
                }
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button)
            {
                // If the touch has ended, hide the touchpad
                if (touchpad.isTouched())
                {
                    touchpad.setTouched(false);
                    // The touched flag is cleared before this last update, and the pad is hidden
                    // only after it.
                    touchpad.calculatePositionAndValue(x - touchpad.getX(), y - touchpad.getY(), true);
                    touchpad.setVisible(false);
                }
            }
        });

        // Input goes to the stage once all actors and the listener are in place.
        setAsInput();
    }

    @Override
    public void setAsInput()
    {
        // Set the stage as the UI controller
        Gdx.input.setCatchBackKey(true);
        Gdx.input.setInputProcessor(stage);
    }

    @Override
    public void render(PerspectiveCamera camera)
    {
        // act runs before draw so button states are current for the getters this frame.
        stage.act(Gdx.graphics.getDeltaTime());
        stage.draw();
    }

    @Override
    public void pause()
    {

    }

    @Override
    public void resume()
    {

    }

    @Override
    public void resize(int width, int height)
    {
        // The virtual size stays at 2000 by 1000 on every resize, so the fixed positions still fit
        // the screen.
        stage.setViewport(2000, 1000, false);
    }

    @Override
    public int getSwitchCube()
    {
        /**
         * getSwitchCube
         * Gets the buttons that switch the basic shapes
         * returns 0 for no change, -1 for left and 1 for right
         */

        if (leftButton.isPressed())
        {
            return -1;
        }
        else if (rightButton.isPressed())
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }

    @Override
    public float getHorizontal()
    {
        /**
         * getHorizontal
         * Gets the radial distance moved by the joystick from its center position on its horizontal
         * axis as a percent scaled to the distance from the center point to the furthest visual
         * boundary of the joystick. The values returned are prescaled from -1 to 1.
         * 		returns The percent value scaled from -1 to 1 representing the distance the joystick was moved from its
         * 			center point on its horizontal axis.
         */

        return touchpad.getKnobPercentX();
    }

    @Override
    public float getDepth()
    {
        /**
         * getDepth
         * Gets the radial distance moved by the joystick from its center position on its vertical axis as a percent
         * scaled to the distance from the center point to the furthest visual boundary of the joystick, negated.
         * 		returns The negated percent value scaled from -1 to 1 representing the distance the joystick was moved
         * 			from its center point on its vertical axis.
         */

        return -touchpad.getKnobPercentY();
    }

    @Override
    public boolean getPlaceSmall()
    {
        /**
         * getPlaceSmall
         * Gets the place button on the screen
         *      Returns true only on the first check after the button got pressed
         */
        boolean res = placeButton.isPressed();

        // Releasing resets the timer. The first call during a hold returns true and seeds the
        // timer with a nonzero frame delta, so later calls return false until release.
        if (!res)
        {
            placeTime = 0;
        }
        else if (placeTime == 0)
        {
            placeTime = Time.getDelta();
            return true;
        }

        return false;
    }

    @Override
    public boolean getPlaceLarge()
    {
        /**
         * getPlaceLarge
         * Checks if the 'placetimer' has gone over 1 second
         *      Returns true if it has
         */
        if (placeTime > 0 && placeTime < 1)
        {
            placeTime += Time.getDelta();
            if (placeTime > 1)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean getDestroySmall()
    {
        /**
         * getDestroySmall
         * Gets the bomb button on the screen
         *      Returns true only on the first check after the button got pressed
         */
        boolean res = bombButton.isPressed();

        // This works the same way as getPlaceSmall, but for the bomb button and destroyTime.
        if (!res)
        {
            destroyTime = 0;
        }
        else if (destroyTime == 0)
        {
            destroyTime = Time.getDelta();
            return true;
        }

        return false;
    }

    @Override
    public boolean getDestroyLarge()
    {
        /**
         * getDestroyLarge
         * Checks if the 'destroytimer' has gone over 1 second
         *      Returns true if it has
         */
        if (destroyTime > 0 && destroyTime < 1)
        {
            destroyTime += Time.getDelta();
            if (destroyTime > 1)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean getJump()
    {
        /**
         * getJump
         * Gets the jump button on the screen
         *      Returns True or false depending on that button being pressed
         */
        return jumpButton.isPressed();
    }

    @Override
    public void menuControls(){}

    @Override
    public String getID()
    {
        /**
         * getID
         * returns the name of the controller
         */
        return "Touch";
    }

    @Override
    public boolean showMainMenu()
    {
        /**
         * showMainMenu
         * Determines if the corresponding button is pushed to go to main menu
         */
        return Gdx.input.isKeyPressed(Input.Keys.BACK);
    }

    @Override
    public boolean isDisconnected()
    {
        /**
         * isDisconnected
         * Tells if the controller is disconnected
         */
        return false;
    }
}
