/*
 * Splits a list of row objects into chunks of ROWS_PER_PARALLEL_RENDER and renders each chunk on
 * its own CompletableFuture through the given RegEntryRenderer. Each chunk's output goes to the
 * callback on the calling thread, in chunk order. render returns only after every future has
 * finished.
 */
package com.calnetor.confluence.plugins.confirest.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AsyncPartitionableRenderer {

    /**
     * This is the wait limit that render applies to each chunk separately.
     */
    public final static long RENDER_TIMEOUT_SECONDS = 60;

    public final static int ROWS_PER_PARALLEL_RENDER = 25;
    public final static String TYPE = "parallel";

    public interface RenderResultCallback {
        void result(List<String> results);
    }

    public interface RegEntryRenderer {
        List<String> renderRows(final List<Object> resultObjectRows);
    }

    public static void render(final List<Object> resultObjectRows, final RegEntryRenderer renderer, final RenderResultCallback result) {
        final List<CompletableFuture<List<String>>> futures = new ArrayList<>();

        // Lists.partition gives consecutive chunks, so 60 rows become chunks of 25, 25 and 10.
        // supplyAsync without an executor runs them on the common ForkJoinPool.
        Lists.partition(resultObjectRows, ROWS_PER_PARALLEL_RENDER).forEach(partitionedEntries -> {
            futures.add(CompletableFuture.supplyAsync(() ->  renderer.renderRows(partitionedEntries)));
        });

        for (final CompletableFuture<List<String>> future : futures) {
            List<String> futureResult = null;
            try {
                // The 60 seconds count from the start of this chunk's wait, so the total wait can
                // be longer. A null result or a null callback skips delivery.
                futureResult = future.get(RENDER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (futureResult != null && result != null) {
                    result.result(futureResult);
                }
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                ConfiDocLogger.log("Something went wrong with rendering", e);
                future.cancel(true);
            }
        }
        // Wait and make sure all of them have finished
        futures.forEach(future -> future.handle((value, error) -> value).join());
    }
}
