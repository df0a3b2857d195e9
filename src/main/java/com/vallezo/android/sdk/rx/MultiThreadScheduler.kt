/*
 * Builds RxJava schedulers backed by five-thread pools with an unbounded queue, and keeps one
 * shared instance. scheduler() creates that instance lazily under the object's lock. Each
 * newScheduler overload returns a fresh pool; the parameterised one takes its threads from
 * SingleThreadScheduler.newThreadFactory(name).
 */
package com.vallezo.android.sdk.rx

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object MultiThreadScheduler {

    private val corePoolSize = 5
    private val maxPoolSize = 5
    private val keepAliveSeconds = 5L
    private var cachedScheduler: Scheduler? = null

    @JvmStatic
    fun newScheduler(): Scheduler {
        // The unbounded queue never refuses a task, so a sixth concurrent task waits rather than
        // getting a new thread.
        val threadPoolExecutor = ThreadPoolExecutor(corePoolSize,
                maxPoolSize,
                keepAliveSeconds,
                TimeUnit.SECONDS,
                LinkedBlockingQueue<Runnable>())
        // Core threads exit after five idle seconds, so an unused pool holds no threads.
        threadPoolExecutor.allowCoreThreadTimeOut(true)
        return Schedulers.from(threadPoolExecutor)
    }

    @JvmStatic
    @Synchronized
    fun scheduler(): Scheduler {
        // @Synchronized makes this check-and-create atomic, so concurrent first callers share one
        // pool.
        if (cachedScheduler == null) {
            cachedScheduler = newScheduler()
        }
        return cachedScheduler!!
    }

    fun newScheduler(name: String? = null,
                             keepAliveTime: Long = keepAliveSeconds,
                             unit: TimeUnit = TimeUnit.SECONDS): Scheduler {
        val threadPoolExecutor = ThreadPoolExecutor(corePoolSize,
                maxPoolSize,
                keepAliveTime,
                unit,
                LinkedBlockingQueue<Runnable>(),
                SingleThreadScheduler.newThreadFactory(name)
        )
        threadPoolExecutor.allowCoreThreadTimeOut(true)
        return Schedulers.from(threadPoolExecutor)
    }
}
