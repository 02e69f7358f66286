/*
 * Spins the camera around the vertical axis across a ring of skybox shots, each shot a quarter
 * turn. start must run first: it aims the camera, queues loading of every shot within
 * Config.BUFFER_SIZE_READING of the front shot, waits for all jobs and shows the front shot. Each
 * update then advances the angle, steps the front shot past ±45 degrees, and slides the loaded
 * window after it.
 */
package com.gardeza.CanvasLand.GUI;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector3;
import com.gardeza.CanvasLand.Config;
import com.gardeza.CanvasLand.Geometry.Orientation;
import com.gardeza.CanvasLand.SkyBox.JobManager;
import com.gardeza.CanvasLand.SkyBox.SkyBoxBlit;
import com.gardeza.CanvasLand.Time;

public class Intro
        implements
        Orientation {
    /**
     * Degrees within the current shot, kept in [-45, 45) by update.
     */
    private float rotation;
    private int frontShot;
    /**
     * Centre of the loaded window of shots; follows frontShot one step per update.
     */
    private int oldFrontShot;
    private PerspectiveCamera camera;
    private SkyBoxBlit skyboxBlit;

    public Intro(PerspectiveCamera camera, SkyBoxBlit skyboxBlit, int shot) {
        rotation = 45;
        frontShot = shot;
        oldFrontShot = frontShot;

        this.camera = camera;
        this.skyboxBlit = skyboxBlit;
    }

    @Override
    public int getFrontShot() {
        return frontShot;
    }

    public void start() {
        camera.direction.set(0, 0, 1);
        camera.up.set(0, 1, 0);
        camera.update();

        for (int i = -Config.BUFFER_SIZE_READING; i <= Config.BUFFER_SIZE_READING; i++) {
            int shot = frontShot + i;
            skyboxBlit.addJobsForLoadingShot(shot);
            System.out.println(shot);
        }

        JobManager.finishAllJobsOneByOne();
        skyboxBlit.transferShotInVision(getFrontShot());
    }

    public void update() {
        rotation += Config.INTRO_SPEED * Time.getDelta();

        if (rotation >= 45) {
            frontShot++;
            rotation -= 90;
        } else if (rotation < -45) {
            frontShot--;
            rotation += 90;
        }

        int diff = frontShot - oldFrontShot;
        if (diff > Config.BUFFER_SIZE_READING) {
            diff -= Integer.MAX_VALUE;
        } else if (diff < -Config.BUFFER_SIZE_READING) {
            diff -= Integer.MIN_VALUE;
        }
        // Slides the window by one shot: with BUFFER_SIZE_READING 2 and oldFrontShot 10 (shots 8
        // to 12 loaded), a front shot of 11 unloads 8 and queues 13.
        if (diff < 0) {
            skyboxBlit.removeShot(oldFrontShot + Config.BUFFER_SIZE_READING);
            skyboxBlit.addJobsForLoadingShot(oldFrontShot - Config.BUFFER_SIZE_READING - 1);
            System.out.println(oldFrontShot);
            oldFrontShot--;
        } else if (diff > 0) {
            skyboxBlit.removeShot(oldFrontShot - Config.BUFFER_SIZE_READING);
            skyboxBlit.addJobsForLoadingShot(oldFrontShot + Config.BUFFER_SIZE_READING + 1);
            System.out.println(oldFrontShot);
            oldFrontShot++;
        }

        // Quarter turn of the shot plus the in-shot angle, e.g. frontShot 5 and rotation 10 give
        // 1*90+10 = 100 degrees.
        float absRot = (frontShot % 4) * 90 + rotation;
        camera.direction.set(0, 0, 1);
        camera.rotate(Vector3.Y, absRot);
        camera.update(false);
    }
}
