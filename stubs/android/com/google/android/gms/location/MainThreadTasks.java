// Part of the stand-in for play-services-location: completes real play-services Tasks on the main thread.
package com.google.android.gms.location;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

final class MainThreadTasks {
    private MainThreadTasks() {}

    static <T> Task<T> result(final T value) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<T>();
        onMain(new Runnable() { public void run() { source.setResult(value); } });
        return source.getTask();
    }

    static <T> Task<T> failure(final Exception e) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<T>();
        onMain(new Runnable() { public void run() { source.setException(e); } });
        return source.getTask();
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }
}
