/*
 * Loads serialized entries in parallel by splitting the list into chunks of
 * ROWS_PER_PARALLEL_LOADER and running the caller's loader on each chunk on a shared pool. The
 * calling thread then waits on the chunks in their original order and hands each non-null result
 * to the callback, so callbacks run one at a time on the caller's thread. A failed or timed-out
 * chunk is logged and cancelled, and the remaining chunks still get processed. Example: 2500
 * entries give three chunks of 1000, 1000 and 500.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.google.common.collect.Lists;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AsyncPartitionableLoader implements AsyncProcessHelper {
    /**
     * The core size is zero and the queue is a SynchronousQueue, so no task waits in a queue: each
     * chunk is handed straight to an idle or new thread. Idle threads end after 115 seconds.
     */
    static final ExecutorService executor = new ThreadPoolExecutor(0, ROWS_PER_PARALLEL_LOADER * 160,
            115L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>());

    public static void process(List<String> serializedEntries, RegEntryLoader loader, LoaderResultCallback result) {
        List<CompletableFuture<List<RegEntry>>> futures = new ArrayList<>();
        Lists.partition(serializedEntries, ROWS_PER_PARALLEL_LOADER)
                .forEach(partitionedEntries -> futures.add(CompletableFuture.supplyAsync(() -> loader.loadRows(partitionedEntries), executor)));
        // The timeout applies to each future separately, so the total wait can be several times
        // PROCESS_TIMEOUT_SECONDS.
        for (CompletableFuture<List<RegEntry>> future : futures) {
            List<RegEntry> futureResult = null;
            try {
                futureResult = future.get(PROCESS_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (futureResult != null && result != null) {
                    result.result(futureResult);
                }
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                ConfiLogger.log("Something went wrong with entry loading and de-serialization", e);
                future.cancel(true);
            }
        }

        // Waits for every future to settle before logging. Failures and cancellations map to null
        // so that join does not throw here.
        futures.forEach(f -> f.exceptionally(ex -> null).join());
        ConfiLogger.log("All data loading threads have finished");
    }

    public interface RegEntryLoader {
        List<RegEntry> loadRows(List<String> regEntries);
    }

    public interface LoaderResultCallback {
        void result(List<RegEntry> rows);
    }
}
