/*
 * Receives finish and update notifications, each tagged with the runner's id.
 */
package com.belraria.nova.installer.recoverytool.runner;

public interface RunnerCallback {
	void runnerFinished(int runnerId);
	void runnerHasUpdate(int runnerId, Object update);
}
