/*
 * Tracks job progress in memory and prints it to standard error, keying each job by its title.
 */
package com.belraria.nova.installer.core;

import java.util.HashMap;

public class NullProgressReporter implements IStageProgressReporter {
    
    HashMap<String, JobState> jobs = new HashMap<String, JobState>();

    public void commentOnJob(Object id, String comment) {
        System.err.println(id.toString() + ": " + comment);
    }



    public void endJob(Object id) {
    }



    /**
     * The title itself serves as the job id, so starting a second job with the same title replaces
     * the first job's counts.
     */
    public Object startJob(String title, int increments) {
        JobState state = new JobState(increments);
        jobs.put(title, state);
        return title;
    }



    public void updateJob(Object idOfJobReported, int progress) {
        JobState state = jobs.get(idOfJobReported);
        // Progress adds up: reports of 3 and then 2 on a 10-increment job print "5 / 10".
        state.count += progress;
        System.err.println(idOfJobReported.toString() + ": " + state.count + " / " + state.total);
    }
    
}
