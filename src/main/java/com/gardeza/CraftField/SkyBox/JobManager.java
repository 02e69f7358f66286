/*
 * Holds a lazily created, shared queue of skybox jobs backed by a pool. Callers obtain a job,
 * initialise it and add it. workBatch, finishJob and the finish-all loops run jobs and return
 * finished ones to the pool; refresh and clearAll drop pending jobs without running them.
 */
package com.gardeza.CraftField.SkyBox;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;

public class JobManager {
    private static JobManager instance = null;
    private Array<Job> renderJobs = new Array<Job>(32);
    public final Pool<Job> jobPool = new Pool<Job>() {
        @Override
        protected Job newObject() {
            return new Job();
        }
    };

    public static JobManager get() {
        if (instance == null) {
            instance = new JobManager();
        }
        return instance;
    }

    public static void refresh() {
        if (instance != null) {
            for (Job job : instance.renderJobs) {
                // refresh returns jobs to the pool without calling Job.free, unlike clearAll and
                // free.
                instance.jobPool.free(job);
            }
            instance.renderJobs.clear();
        }
    }

    public Array<Job> getRenderJobs() {
        return renderJobs;
    }

    public Job obtain() {
        return jobPool.obtain();
    }

    public int size() {
        return renderJobs.size;
    }

    public void free(Job job) {
        job.free();
        jobPool.free(job);
    }

    public void add(Job job) {
        renderJobs.add(job);
    }

    public void workBatch() {
        for (Job job : renderJobs) {
            // At most one job completes per call: the first job whose work returns true is freed
            // and removed, and the break stops iterating once the array has changed. Jobs that
            // return false stay queued for a later batch.
            if (job.work()) {
                free(job);
                renderJobs.removeValue(job, true);
                break;
            }
        }
    }

    public void finishAllJobs() {
        // Returns only after every queued job has reported done, calling workBatch once per
        // completion.
        while (renderJobs.size > 0) {
            workBatch();
        }
    }

    public void finishJob(Job job) {
        while (!job.work()) ;
        free(job);
        renderJobs.removeValue(job, true);
    }

    public void clearAll() {
        for (Job job : renderJobs) {
            free(job);
        }
        renderJobs.clear();
    }

    public void finishAllJobsOneByOne() {
        while (renderJobs.size > 0) {
            // Runs jobs in queue order and blocks on the head job until its work returns true.
            finishJob(renderJobs.get(0));
        }
    }
}
