/*
 * startJob returns an opaque handle that the caller passes back to update, comment on and end that
 * job.
 */
package com.belraria.nova.installer.core;

public interface IStageProgressReporter
{
    Object startJob(String name, int totalSize);
    void updateJob(Object job, int progressAdvance);
    void commentOnJob(Object job, String internalStatus);
    void endJob(Object job);
}
