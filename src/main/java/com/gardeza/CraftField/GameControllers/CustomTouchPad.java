/*
 * Draws an on-screen stick and turns a touch point into a knob offset, measured in radii of the
 * largest circle that fits the pad. The owning controller feeds points in through
 * calculatePositionAndValue and reads the result back through getKnobPercentX and getKnobPercentY.
 * draw places the knob from the same stored offset, so the picture and the values always agree.
 * The touched flag is only stored here, for the caller to set and read.
 */
package com.gardeza.CraftField.GameControllers;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/** CustomTouchPad
 *  The on-screen stick of the TouchPadController, which floats it under a touch and drives it
 *  from its own stage listener. The knob follows the touch inside the pad's circle and stops at
 *  its edge; its offset from the centre is read as a percent from -1 to 1 on each axis
 */
public class CustomTouchPad extends Widget
{
    private final TouchpadStyle style;
    private final float deadzoneRadius;
    /**
     * Nothing in this class reads or changes it except setTouched and isTouched.
     */
    private boolean touched;
    // The knob's offset from the centre of the pad, in radii of the pad's circle
    private final Vector2 knobPercent = new Vector2();

    public CustomTouchPad(float deadzoneRadius, TouchpadStyle style)
    {
        this.deadzoneRadius = deadzoneRadius;
        this.style = style;
    }

    public void setTouched(boolean touched)
    {
        this.touched = touched;
    }

    public boolean isTouched()
    {
        return touched;
    }

    public void calculatePositionAndValue(float x, float y, boolean isTouchUp)
    {
        /**
         * calculatePositionAndValue
         * Moves the knob to a point in the pad's own coordinates, kept inside the pad's circle.
         * A touch-up or a point inside the dead zone puts the knob back at the centre
         */
        knobPercent.set(x - getWidth() / 2, y - getHeight() / 2);
        // The dead zone is checked in pixels, before scaling: with deadzoneRadius 10, a touch 6
        // pixels from the centre reads as zero.
        if (isTouchUp || knobPercent.len() <= deadzoneRadius)
        {
            knobPercent.set(0, 0);
        }
        else
        {
            // On a 200 by 200 pad (radius 100), a touch at (150, 100) gives (50, 0) and then (0.5,
            // 0); one at (250, 100) gives 1.5, which nor cuts back to (1, 0) while keeping the
            // direction.
            knobPercent.scl(1 / getRadius());
            if (knobPercent.len() > 1)
            {
                knobPercent.nor();
            }
        }
    }

    public float getKnobPercentX()
    {
        // Right is positive
        return knobPercent.x;
    }

    public float getKnobPercentY()
    {
        // Up is positive
        return knobPercent.y;
    }

    private float getRadius()
    {
        // The smaller side is used, so on a non-square pad the circle fits inside both dimensions.
        return Math.min(getWidth(), getHeight()) / 2;
    }

    @Override
    public void draw(SpriteBatch batch, float parentAlpha)
    {
        // The background fills the pad's bounds and the knob is centred on its position
        Color color = getColor();
        batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
        style.background.draw(batch, getX(), getY(), getWidth(), getHeight());

        Drawable knob = style.knob;
        float knobX = getX() + getWidth() / 2 + knobPercent.x * getRadius();
        float knobY = getY() + getHeight() / 2 + knobPercent.y * getRadius();
        knob.draw(batch, knobX - knob.getMinWidth() / 2, knobY - knob.getMinHeight() / 2, knob.getMinWidth(), knob.getMinHeight());
    }

    /** TouchpadStyle
     *  The pad's look: the background, stretched over the pad, and the knob at its own size
     */
    public static class TouchpadStyle
    {
        public Drawable background;
        public Drawable knob;
    }
}
