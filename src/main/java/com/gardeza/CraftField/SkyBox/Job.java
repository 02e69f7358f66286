/*
 * A pooled work item that records a shot, a face and a job type for the skybox queue. JobManager
 * calls work until it returns true and then frees the item. Only TERRAIN jobs do any work, by
 * asking SkyBoxBlit to load that shot's face; other types report done at once.
 */
package com.gardeza.CraftField.SkyBox;

import com.gardeza.CraftField.Geometry.GeometryManager;

public class Job {
    private SkyBoxBlit.Face face;
    private int shot;
    private SkyBoxBlit.JobType jobType;
    private GeometryManager geo;
    private SkyBoxBlit skyboxBlit;

    /**
     * Sets every field. Pooled items are reused, so each item obtained must be initialised again
     * before it is queued.
     */
    public void init(SkyBoxBlit skyboxBlit, int shot, SkyBoxBlit.Face face, GeometryManager geo,
                     SkyBoxBlit.JobType jobType) {
        this.skyboxBlit = skyboxBlit;
        this.shot = shot;
        this.face = face;
        this.geo = geo;
        this.jobType = jobType;
    }

    public SkyBoxBlit.Face getFace() {
        return face;
    }

    public int getShot() {
        return shot;
    }

    public GeometryManager getManager() {
        return this.geo;
    }

    public SkyBoxBlit.JobType getJobType() {
        return jobType;
    }

    public boolean work() {
        // Work job, if it fails it stays queued
        if (getJobType() == SkyBoxBlit.JobType.TERRAIN) {
            return skyboxBlit.loadTerrain(getShot(), getFace());
        }
        return true;
    }

    public void free() {
    }
}
