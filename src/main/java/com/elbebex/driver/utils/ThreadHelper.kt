package com.elbebex.driver.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask

/**
 * Runs a chain of steps in order: onWorker steps on one background thread, onUI steps on the main
 * thread while the chain waits for them. A step's result is not waited for: a Task it returns
 * goes on by itself. The first exception stops the chain and is handed to the error handler on
 * the main thread.
 *
 * ```
 * ThreadHelper.newChain()
 *     .onWorker { load() }
 *     .onUI { show() }
 *     .start(onError = { it.printStackTrace() })
 * ```
 */
class ThreadHelper {

    companion object {
        private val executor: ExecutorService = Executors.newCachedThreadPool()
        private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

        fun newChain(): Chain = Chain()
    }

    class Chain internal constructor() {

        private class Step(val onMainThread: Boolean, val block: (Unit) -> Any?)

        private val steps = ArrayList<Step>()

        fun onWorker(block: (Unit) -> Any?): Chain {
            steps.add(Step(false, block))
            return this
        }

        fun onUI(block: (Unit) -> Any?): Chain {
            steps.add(Step(true, block))
            return this
        }

        /**
         * Starts the chain; nothing runs before this. [onComplete] runs on the main thread after
         * the last step. [onError] and [error] are the same handler under two names (callers use
         * both, a trailing lambda lands in [error]); when both are given both run, when neither is
         * given the stack trace is printed.
         */
        fun start(
            onComplete: (() -> Unit)? = null,
            onError: ((Throwable) -> Unit)? = null,
            error: ((Throwable) -> Unit)? = null
        ) {
            val chainSteps = ArrayList(steps)
            executor.execute {
                try {
                    for (step in chainSteps) {
                        if (step.onMainThread) runOnMain(step.block) else step.block(Unit)
                    }
                } catch (t: Throwable) {
                    val cause = unwrap(t)
                    mainHandler.post {
                        if (onError == null && error == null) {
                            cause.printStackTrace()
                        }
                        onError?.invoke(cause)
                        error?.invoke(cause)
                    }
                    return@execute
                }
                if (onComplete != null) {
                    mainHandler.post { onComplete() }
                }
            }
        }

        private fun runOnMain(block: (Unit) -> Any?): Any? {
            val task = FutureTask<Any?>(Callable { block(Unit) })
            mainHandler.post(task)
            return task.get()
        }

        private fun unwrap(t: Throwable): Throwable {
            var current = t
            while (current is ExecutionException && current.cause != null) {
                current = current.cause!!
            }
            return current
        }
    }
}
