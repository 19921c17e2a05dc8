package com.alpha.alphaac.checks;

import java.util.UUID;

public final class ShardedExecutor {
    
    private final java.util.concurrent.ExecutorService[] executors;

    private ShardedExecutor(int size) {
        this.executors = new java.util.concurrent.ExecutorService[size];
        for (int i = 0; i < size; ++i) {
            this.executors[i] = java.util.concurrent.Executors.newSingleThreadExecutor();
        }
    }

    // Tasks for the same UUID always land on the same single-threaded executor, so they run in order.
    private void executeForUuid(UUID uuid, Runnable task) {
        // The remainder's magnitude is always below the array length, so Math.abs keeps the index
        // in range even for negative hash codes. A size of zero makes this throw.
        int index = Math.abs(uuid.hashCode() % this.executors.length);
        this.executors[index].execute(task);
    }

    private void shutdownAll() {
        for (java.util.concurrent.ExecutorService executor : this.executors) {
            executor.shutdown();
        }
    }
}
