/*
 * Keeps one static, shared list of pooled Job objects and runs them until each reports done
 * through work(). Callers obtain a job from the pool, init it and add it. The work methods then
 * call work() repeatedly and, once it returns true, free the job back to the pool and drop it from
 * the list. All state is static, so every caller shares one queue.
 */
package com.gardeza.CanvasLand.SkyBox;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.Iterator;

public class JobManager {

    public static final Pool<Job> jobPool = new Pool<Job>() {
        @Override
        protected Job newObject() {
            return new Job();
        }
    };

    /**
     * Jobs stay in insertion order; the work methods visit them from index 0.
     */
    private static Array<Job> renderJobs = new Array<>(32);


    public static Array<Job> getRenderJobs() {
        return renderJobs;
    }

    public static Job obtain() {
        return jobPool.obtain();
    }

    public static int size() {
        return renderJobs.size;
    }

    public static void free(Job job) {
        // The job's own free runs before it goes back to the pool, so a later obtain gets a job
        // that has gone through it.
        job.free();
        jobPool.free(job);
    }

    public static void add(Job job) {
        renderJobs.add(job);
    }

    /**
     * Calls work on jobs in order until the first one finishes, then frees that one and returns.
     * So at most one job completes per call, while every unfinished job ahead of it gets one work
     * step.
     */
    public static void workBatch() {
        for (Job job : renderJobs) {
            if (job.work()) {
                free(job);
                renderJobs.removeValue(job, true);
                return;
            }
        }
    }

    public static void debugPrint(SkyBoxBlit.JobType jobType) {
        int count = 0;
        for(Job job: renderJobs) {
            if(job.getJobType() == jobType)
                count++;
        }
        System.out.println(jobType.name()+": "+count);
    }

    public static void workTime(long time) {
        Iterator<Job> it = renderJobs.iterator();
        long start = TimeUtils.millis();
        // The time budget is checked before each job starts, so one slow work call can run past
        // it.
        while (it.hasNext() && TimeUtils.millis() - start < time) {
            Job job = it.next();
            if (job.work()) {
                free(job);
                renderJobs.removeValue(job, true);
            }
        }
    }

    public static void finishAllJobs() {
        // Spins until the list is empty, which requires every job's work to return true
        // eventually.
        while (renderJobs.size > 0) {
            workBatch();
        }
    }

    public static void finishJob(Job job) {
        // Calls work repeatedly, with no pause, until it returns true.
        while (!job.work()) { }
        free(job);
        renderJobs.removeValue(job, true);
    }

    public static void finishAllJobsOneByOne() {
        while (renderJobs.size > 0) {
            finishJob(renderJobs.get(0));
        }
    }
}
