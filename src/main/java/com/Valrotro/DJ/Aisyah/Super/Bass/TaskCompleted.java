package com.Valrotro.DJ.Aisyah.Super.Bass;

/**
 * Callback of a background task, called with its result on the main thread.
 */
public interface TaskCompleted<T> {
    void onTaskCompleted(T result);
}
