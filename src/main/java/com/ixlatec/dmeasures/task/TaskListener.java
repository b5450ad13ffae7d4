package com.ixlatec.dmeasures.task;

import android.os.AsyncTask;

/**
 * Told of a task's end and progress. The progress calls may come from the task's worker thread.
 */
public interface TaskListener
{
	public void onTaskExecuted(AsyncTask task, Object result);

	public void onProgessUpdate(int progress);

	public void onMaximumUpdate(int max);
}
