/*
 * Runs one piece of background work per task object. execute runs the pre-step on the calling
 * thread, queues the work on a single thread shared by the whole process, and posts the result
 * back to the main looper. Progress values reach the main looper the same way.
 */
package com.melrolia.safebox.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AsyncTask with its own serial executor: onPreExecute runs in execute, doInBackground on the
 * worker, onProgressUpdate and onPostExecute on the main looper. A task runs once.
 */
public abstract class MyAsyncTask<Params, Progress, Result> {

    /**
     * Shared by every task of every subclass, so a long doInBackground delays all tasks queued
     * after it.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final AtomicBoolean mStarted = new AtomicBoolean(false);

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    public final MyAsyncTask<Params, Progress, Result> execute(final Params... params) {
        // compareAndSet makes the run-once check atomic: if two threads call at once, exactly one
        // proceeds and the other gets IllegalStateException.
        if (!mStarted.compareAndSet(false, true)) {
            throw new IllegalStateException("Cannot execute task: the task has already been executed");
        }
        // Runs on the calling thread before the work is queued, and submitting to the executor
        // makes anything it sets visible to doInBackground.
        onPreExecute();
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
        return this;
    }

    protected final void publishProgress(final Progress... values) {
        // Meant to be called from doInBackground. Each call posts its own message, so updates
        // arrive on the main thread in call order and before the result, which is posted later.
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(values);
            }
        });
    }
}
