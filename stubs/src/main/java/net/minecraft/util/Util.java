// Stand-in for the game's class (see README: stubs/): shared executors and clocks.
package net.minecraft.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private static final TracingExecutor BACKGROUND = new TracingExecutor(Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Worker-Main");
        thread.setDaemon(true);
        return thread;
    }));

    private Util() {
    }

    public static TracingExecutor backgroundExecutor() {
        return BACKGROUND;
    }

    /** Stand-in for the game's named executor wrapper. */
    public static final class TracingExecutor implements java.util.concurrent.Executor {
        private final ExecutorService service;

        TracingExecutor(ExecutorService service) {
            this.service = service;
        }

        /**
         * Ignores the name and returns this executor, unlike the game's version, which wraps tasks
         * under the given name.
         */
        public java.util.concurrent.Executor forName(String name) {
            return this;
        }

        public ExecutorService service() {
            return service;
        }

        @Override
        public void execute(Runnable command) {
            service.execute(command);
        }
    }
}
