/*
 * Base class for background jobs. start() launches the subclass's thread and is ignored while a
 * run is active. The subclass calls done() at the end, which clears the running flag and notifies
 * the callback with this runner's id.
 */
package com.belraria.nova.installer.recoverytool.runner;

public abstract class Runner<T> {
	private boolean isRunning = false;
	RunnerCallback callbackClass;
	int runnerId;
	protected Thread thread = null;

	public Runner(RunnerCallback callbackClass, int id) {
		this.callbackClass = callbackClass;
		this.runnerId = id;
	}
	
	public boolean isRunning() {
		return isRunning;
	}
	
	protected void done() {
		isRunning = false;
		callbackClass.runnerFinished(this.runnerId);
	}
	
	public void start() {
		if(isRunning()){
			return;
		}
		isRunning = true;
		initThread();
		thread.start();
	}
	
	protected abstract void initThread();

	public abstract T getResult();
	
	
}
