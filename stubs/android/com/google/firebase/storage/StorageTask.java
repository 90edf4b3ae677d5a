// Stand-in for Firebase's com.google.firebase.storage.StorageTask (part of the stand-in that talks
// to the replacement server in stubs/server). A real Task whose state comes from an inner
// TaskCompletionSource, plus progress listeners.
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Unlike Firebase's StorageTask, this stub has no cancel, pause, resume, getSnapshot, isInProgress
 * or isPaused. A task cannot be stopped or queried mid-transfer, and it ends only when finish is
 * called.
 */
public abstract class StorageTask<T> extends Task<T> {
    private final TaskCompletionSource<T> source = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super T>> progressListeners = new CopyOnWriteArrayList<>();

    private Task<T> task() {
        return source.getTask();
    }

    /** Main thread: tells every progress listener. */
    void progress(final T snapshot) {
        StorageReference.onMain(() -> {
            if (isComplete()) return;
            for (OnProgressListener<? super T> l : progressListeners) l.onProgress(snapshot);
        });
    }

    /** Main thread: completes the task; exception null means success with result. */
    void finish(final T result, final Exception exception) {
        StorageReference.onMain(() -> {
            if (exception == null) source.setResult(result);
            else source.setException(exception);
        });
    }

    /**
     * Firebase also offers Activity and Executor overloads of addOnProgressListener and a
     * removeOnProgressListener. Here only this plain form exists, and a listener stays registered
     * for the life of the task.
     */
    public StorageTask<T> addOnProgressListener(OnProgressListener<? super T> listener) {
        progressListeners.add(listener);
        return this;
    }

    @Override
    public boolean isComplete() {
        return task().isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task().isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return task().isCanceled();
    }

    @Override
    public T getResult() {
        return task().getResult();
    }

    @Override
    public <X extends Throwable> T getResult(Class<X> type) throws X {
        return task().getResult(type);
    }

    @Override
    public Exception getException() {
        return task().getException();
    }

    @Override
    public StorageTask<T> addOnSuccessListener(OnSuccessListener<? super T> l) {
        task().addOnSuccessListener(l);
        return this;
    }

    @Override
    public StorageTask<T> addOnSuccessListener(Executor e, OnSuccessListener<? super T> l) {
        task().addOnSuccessListener(e, l);
        return this;
    }

    @Override
    public StorageTask<T> addOnSuccessListener(Activity a, OnSuccessListener<? super T> l) {
        task().addOnSuccessListener(a, l);
        return this;
    }

    @Override
    public StorageTask<T> addOnFailureListener(OnFailureListener l) {
        task().addOnFailureListener(l);
        return this;
    }

    @Override
    public StorageTask<T> addOnFailureListener(Executor e, OnFailureListener l) {
        task().addOnFailureListener(e, l);
        return this;
    }

    @Override
    public StorageTask<T> addOnFailureListener(Activity a, OnFailureListener l) {
        task().addOnFailureListener(a, l);
        return this;
    }

    // Complete listeners receive this task, so callers see the StorageTask they registered on.
    @Override
    public StorageTask<T> addOnCompleteListener(final OnCompleteListener<T> l) {
        task().addOnCompleteListener(t -> l.onComplete(this));
        return this;
    }

    @Override
    public StorageTask<T> addOnCompleteListener(Executor e, final OnCompleteListener<T> l) {
        task().addOnCompleteListener(e, t -> l.onComplete(this));
        return this;
    }

    @Override
    public StorageTask<T> addOnCompleteListener(Activity a, final OnCompleteListener<T> l) {
        task().addOnCompleteListener(a, t -> l.onComplete(this));
        return this;
    }

    @Override
    public StorageTask<T> addOnCanceledListener(OnCanceledListener l) {
        task().addOnCanceledListener(l);
        return this;
    }

    @Override
    public StorageTask<T> addOnCanceledListener(Executor e, OnCanceledListener l) {
        task().addOnCanceledListener(e, l);
        return this;
    }

    @Override
    public StorageTask<T> addOnCanceledListener(Activity a, OnCanceledListener l) {
        task().addOnCanceledListener(a, l);
        return this;
    }

    @Override
    public <R> Task<R> continueWith(Continuation<T, R> c) {
        return task().continueWith(c);
    }

    @Override
    public <R> Task<R> continueWith(Executor e, Continuation<T, R> c) {
        return task().continueWith(e, c);
    }

    @Override
    public <R> Task<R> continueWithTask(Continuation<T, Task<R>> c) {
        return task().continueWithTask(c);
    }

    @Override
    public <R> Task<R> continueWithTask(Executor e, Continuation<T, Task<R>> c) {
        return task().continueWithTask(e, c);
    }

    @Override
    public <R> Task<R> onSuccessTask(SuccessContinuation<T, R> c) {
        return task().onSuccessTask(c);
    }

    @Override
    public <R> Task<R> onSuccessTask(Executor e, SuccessContinuation<T, R> c) {
        return task().onSuccessTask(e, c);
    }
}
