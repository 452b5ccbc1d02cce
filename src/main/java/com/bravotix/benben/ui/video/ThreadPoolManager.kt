/*
 * One lazily created instance holds a three-thread pool; tasks beyond three wait in the executor's
 * queue.
 */
package com.bravotix.benben.ui.video

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 后台任务线程池（单例）
 */
class ThreadPoolManager private constructor() {
    private val executor: ExecutorService = Executors.newFixedThreadPool(3)

    fun executeTask(task: Runnable) {
        executor.execute(task)
    }

    companion object {
        private val sInstance by lazy { ThreadPoolManager() }

        @JvmStatic
        fun getInstance(): ThreadPoolManager? = sInstance
    }
}
