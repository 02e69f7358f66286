/*
 * Drives a textured sphere character around a ring of voxel grids, one grid and skybox shot per
 * quarter turn, and lets it edit the voxels near it. start loads the skybox shots around the front
 * shot before play. Each update runs the inherited object update, then the controller-driven
 * controls, then slides the loaded skybox window by one shot, aims the camera at the character
 * with a pitch limit, and sets the field of view from distance. Placing and removing share the
 * current cube id, and a deflate timer both animates the sphere and spaces out removals.
 */
package com.gardeza.CraftField.Character;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.gardeza.CraftField.Config;
import com.gardeza.CraftField.GUI.GUI;
import com.gardeza.CraftField.GameControllers.CharacterController;
import com.gardeza.CraftField.Geometry.Orientation;
import com.gardeza.CraftField.SkyBox.JobManager;
import com.gardeza.CraftField.SkyBox.SkyBoxBlit;
import com.gardeza.CraftField.Terrain.BlockTerrain;
import com.gardeza.CraftField.Time;

public class Character
        extends
        com.gardeza.CraftField.Geometry.Object
        implements
        Orientation {
    /**
     * Block id used when placing; cycled by the switch input within -127 to 126.
     */
    public byte cube = -127;

    /**
     * Seconds left of the deflate animation; while positive, no removal can start.
     */
    protected float deflate;
    protected Vector3 left;
    /**
     * Scratch vectors reused every frame by update.
     */
    protected Vector3 tmp;
    protected Vector2 tmp2;
    /**
     * True while the switch input is held, so one press changes cube only once.
     */
    protected boolean releaseSwitchCube = false;
    protected Sound placeSound, removeSound;
    protected CharacterController controller;
    protected Texture texture;
    protected PerspectiveCamera camera;
    protected SkyBoxBlit skyboxBlit;
    /**
     * Centre of the loaded skybox window; moves one shot per update toward frontShot.
     */
    protected int oldFrontShot;

    public Character(CharacterController controller, PerspectiveCamera camera, SkyBoxBlit skyboxBlit, int shot, float depth, float height) {
        super(com.gardeza.CraftField.Geometry.Object.ModelType.SPHERE);
        deflate = 0;
        left = new Vector3();
        placeSound = Gdx.audio.newSound(Gdx.files.internal("sounds/place.mp3"));
        removeSound = Gdx.audio.newSound(Gdx.files.internal("sounds/remove.mp3"));
        tmp = new Vector3();
        tmp2 = new Vector2();
        this.controller = controller;
        texture = new Texture(Gdx.files.internal("textures/faceball.png"));
        setDepth(depth);
        setHeight(height);
        setFrontShot(shot);
        setRotation(0);
        setScale(new Vector3(1, 1, 1));
        setDiffuse(1.0f, 1.0f, 1.0f);
        setSpecular(0.5f, 0.5f, 0.5f);
        setTexture(texture);
        System.out.println("Rotation: " + rotation);
        System.out.println("Shot: " + shot);

        this.camera = camera;
        this.skyboxBlit = skyboxBlit;
        oldFrontShot = frontShot;
    }

    /**
     * Must run before update: queues every shot from frontShot - BUFFER_SIZE_READING to frontShot
     * + BUFFER_SIZE_READING, finishes all jobs one by one, then shows the front shot.
     */
    public void start() {
        camera.update();
        super.updateTranslation();

        for (int i = -Config.get().BUFFER_SIZE_READING; i <= Config.get().BUFFER_SIZE_READING; i++) {
            int shot = frontShot + i;
            skyboxBlit.addJobsForLoadingShot(shot);
            System.out.println(shot);
        }

        JobManager.get().finishAllJobsOneByOne();
        skyboxBlit.transferShotInVision(getFrontShot());
    }

    protected void controls(BlockTerrain terrain) {
        if (null != controller) {
            if (controller.getJump()) {
                jump();
            }

            float speed = controller.getHorizontal() * Config.get().MOVE_HORI_SPEED;
            // Speed divided by the circumference at this depth; speed is clamped so this stays
            // within MAX_ROTATION_SPEED, e.g. depth 10 gives about 62.8, so with a limit of 0.25 a
            // speed of 20 (0.318) drops to about 15.7.
            float rot = speed / (2.0f * (float) Math.PI * depth);
            if (rot > Config.get().MAX_ROTATION_SPEED) {
                speed = Config.get().MAX_ROTATION_SPEED * (2.0f * (float) Math.PI * depth);
            } else if (rot < -Config.get().MAX_ROTATION_SPEED) {
                speed = -Config.get().MAX_ROTATION_SPEED * (2.0f * (float) Math.PI * depth);
            }

            moveRotate(terrain, speed);
            moveDepth(terrain, controller.getDepth() * Config.get().MOVE_DEPTH_SPEED);

            if (deflate <= 0 && controller.getDestroySmall()) {
                Vector3 pos = getVoxelPosition();
                int x = (int) pos.x;
                // Targets the voxel just above the character when touching a ceiling, otherwise
                // the one below.
                int y = (int) pos.y + (touchingCeiling ? 1 : -1);
                int z = (int) pos.z;
                terrain.grids.get(getFrontShot()).deleteVoxelCube(x, y, z, 0, 0, 0);
                // Half the full timer, so a small removal blocks the next removal half as long as
                // a large one.
                deflate = Config.get().DEFLATE_TIME / 2.0f;
                removeSound.play();
            }

            if (deflate <= 0 && controller.getDestroyLarge()) {
                Vector3 pos = getVoxelPosition();
                int x = (int) pos.x;
                int y = (int) pos.y;
                int z = (int) pos.z;
                // The large cube also goes into both neighbouring shots, its position turned a
                // quarter turn about the vertical axis: x 3, z 5 becomes (-6, y, 3) in the next
                // shot and (5, y, -4) in the previous one; placing uses the same mapping.
                terrain.grids.get(getFrontShot() + 1).deleteVoxelCube(-(z + 1), y, x, 2, 2, 2);
                terrain.grids.get(getFrontShot()).deleteVoxelCube(x, y, z, 2, 2, 2);
                terrain.grids.get(getFrontShot() - 1).deleteVoxelCube(z, y, -(x + 1), 2, 2, 2);
                deflate = Config.get().DEFLATE_TIME;
                removeSound.play();
            }

            if (deflate > 0) {
                // Scale factor runs from 5 at a full timer toward 1 as deflate reaches zero, e.g.
                // 3 at half; updateTranslation then rebuilds the transform with it.
                scale.scl(4.0f * deflate / Config.get().DEFLATE_TIME + 1.0f);
                deflate -= Time.getDelta();
                updateTranslation();
            }

            int switchCube = controller.getSwitchCube();
            if (0 != switchCube) {
                if (!releaseSwitchCube) {
                    // Steps the id with wrap-around over 254 values: cube 126 plus 1 gives 127,
                    // which becomes -127.
                    switchCube += cube;
                    if (switchCube < -127) {
                        switchCube += 254;
                    } else if (switchCube > 126) {
                        switchCube -= 254;
                    }
                    cube = (byte) switchCube;

                    System.out.println("Cube: " + switchCube);
                    releaseSwitchCube = true;
                    GUI.get().setCube(switchCube);
                }
                releaseSwitchCube = true;
            } else {
                releaseSwitchCube = false;
            }

            // Placing has no cooldown, so it repeats every frame the input stays on.
            if (controller.getPlaceSmall()) {
                Vector3 pos = getVoxelPosition();
                int x = (int) pos.x;
                int y = (int) pos.y;
                int z = (int) pos.z;
                terrain.grids.get(getFrontShot()).addVoxelCube(x, y, z, 0, 0, 0, cube);
                placeSound.play();
            }
            if (controller.getPlaceLarge()) {
                Vector3 pos = getVoxelPosition();
                int x = (int) pos.x;
                int y = (int) pos.y;
                int z = (int) pos.z;
                terrain.grids.get(getFrontShot() + 1).addVoxelCube(-(z + 1), y, x, 2, 2, 2, cube);
                terrain.grids.get(getFrontShot()).addVoxelCube(x, y, z, 2, 2, 2, cube);
                terrain.grids.get(getFrontShot() - 1).addVoxelCube(z, y, -(x + 1), 2, 2, 2, cube);
                placeSound.play();
            }
        }
    }

    protected void updateObject(PerspectiveCamera camera, BlockTerrain terrain) {
        super.update(camera, terrain);
    }

    public void setController(CharacterController controller) {
        this.controller = controller;
    }

    @Override
    public void update(PerspectiveCamera camera, BlockTerrain terrain) {
        updateObject(camera, terrain);
        controls(terrain);

        // Only one shot is swapped per update, so a jump of several shots is caught up over
        // several frames.
        int diff = frontShot - oldFrontShot;

        if (diff < 0) {
            skyboxBlit.removeShot(oldFrontShot + Config.get().BUFFER_SIZE_READING);
            skyboxBlit.addJobsForLoadingShot(oldFrontShot - Config.get().BUFFER_SIZE_READING - 1);
            System.out.println(oldFrontShot);
            oldFrontShot--;
        } else if (diff > 0) {
            skyboxBlit.removeShot(oldFrontShot - Config.get().BUFFER_SIZE_READING);
            skyboxBlit.addJobsForLoadingShot(oldFrontShot + Config.get().BUFFER_SIZE_READING + 1);
            System.out.println(oldFrontShot);
            oldFrontShot++;
        }

        transform.getTranslation(tmp);
        camera.lookAt(tmp);
        camera.up.set(0, 1, 0);

        // Pitch limit: with a field of view of 67, angle is about 0.814; when the view direction's
        // dot with up reaches that or its negative, the direction is flattened to horizontal and
        // turned 90 - 67/2 = 56.5 degrees about the left axis, with the sign set by the side it
        // came from.
        float angle = 1.0f - camera.fieldOfView / 360.0f;
        float myAngle = camera.direction.dot(Vector3.Y);
        if (myAngle >= angle) {
            tmp2.set(camera.direction.x, camera.direction.z);
            tmp2.nor();
            left.set(camera.direction);
            left.crs(camera.up);
            camera.direction.set(tmp2.x, 0, tmp2.y);
            camera.direction.rotate(left, 90.0f - camera.fieldOfView / 2.0f);
        } else if (myAngle <= -angle) {
            tmp2.set(camera.direction.x, camera.direction.z);
            tmp2.nor();
            left.set(camera.direction);
            left.crs(camera.up);
            camera.direction.set(tmp2.x, 0, tmp2.y);
            camera.direction.rotate(left, -(90.0f - camera.fieldOfView / 2.0f));
        }

        if (Config.get().ENABLE_ZOOM) {
            // Narrows the view as the character moves away: FOV*15 over the distance in the
            // depth/height plane, kept between 1 and FOV, e.g. FOV 67 at distance 30 gives 33.5,
            // and at 15 or less the full FOV.
            camera.fieldOfView = Math.min(
                    Math.max(Config.get().FOV * 15.0f / (float) Math.sqrt(depth * depth + height * height),
                            1.0f), Config.get().FOV);
        } else {
            camera.fieldOfView = Config.get().FOV;
        }
        camera.update(false);
    }

    /**
     * Releases the two sounds and the texture created in the constructor.
     */
    public void dispose() {
        placeSound.dispose();
        removeSound.dispose();
        texture.dispose();
    }
}
