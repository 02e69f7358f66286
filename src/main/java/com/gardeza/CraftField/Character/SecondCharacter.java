/*
 * Adds a second player that stays near the first one on the same ring of shots, starting at half
 * the grid height. Each update runs only the inherited object update, then either jumps toward the
 * first player when the angular gap exceeds half the horizontal view, or applies its own controls.
 * It does not slide the skybox window or move the camera as Character.update does.
 */
package com.gardeza.CraftField.Character;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.gardeza.CraftField.Config;
import com.gardeza.CraftField.GameControllers.CharacterController;
import com.gardeza.CraftField.SkyBox.SkyBoxBlit;
import com.gardeza.CraftField.Terrain.BlockTerrain;

public class SecondCharacter
        extends
        Character {
    Character firstPlayer;

    public SecondCharacter(Character firstPlayer, CharacterController controller, PerspectiveCamera camera, SkyBoxBlit skyboxBlit) {
        super(controller, camera, skyboxBlit, firstPlayer.frontShot, firstPlayer.getDepth(), Config.GRID_SIZE / 2);
        this.firstPlayer = firstPlayer;
        setRotation(firstPlayer.getRotation());
    }

    @Override
    public void update(PerspectiveCamera camera, BlockTerrain terrain) {
        super.updateObject(camera, terrain);
        // Gap in degrees: 90 per shot plus the rotation difference.
        float diff = (firstPlayer.frontShot - frontShot) * 90.0f + (firstPlayer.rotation - rotation);
        float aspect = (float) Gdx.graphics.getWidth() / Gdx.graphics.getHeight();
        float hfov = camera.fieldOfView * aspect / 2.0f;

        // Jump a whole view width towards the first player when it leaves the visible area
        if (diff < -hfov) {
            rotation -= hfov * 2.0f;
            // Brings rotation back into [-45, 45), e.g. with hfov 40 and rotation 0 the jump gives
            // -80, which becomes frontShot one lower and rotation 10.
            while (rotation < -45.0f) {
                frontShot--;
                rotation += 90.0f;
            }
            updateTranslation();
        } else if (diff > hfov) {
            rotation += hfov * 2.0f;
            while (rotation >= 45.0f) {
                frontShot++;
                rotation -= 90.0f;
            }
            updateTranslation();
        } else {
            controls(terrain);
        }
    }
}
