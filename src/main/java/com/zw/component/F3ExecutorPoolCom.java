/*
 * Spring bean that exposes one F3ExecutorPool, which runs each submitted task on its own new
 * daemon thread.
 */
package com.zw.component;

import org.springframework.stereotype.Component;

/**
 * 工作线程池
 */
@Component
public class F3ExecutorPoolCom {
    private final F3ExecutorPool f3ExecutorPool = new F3ExecutorPool();

    public F3ExecutorPool getF3ExecutorPool() {
        return f3ExecutorPool;
    }

    public static class F3ExecutorPool {
        /**
         * 每个任务一个命名线程
         */
        public void executeRunnable(String name, Runnable runnable) {
            // Nothing is pooled or queued, and daemon threads do not keep the JVM alive at
            // shutdown.
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            thread.start();
        }
    }
}
