/*
 * Renders the rows synchronously on the calling thread and hands the whole result to the callback.
 */
package com.calnetor.confluence.plugins.confirest.utils;

import java.util.List;

public class SequentialRenderer {
    public static void render(List<Object> rows, AsyncPartitionableRenderer.RegEntryRenderer renderer, AsyncPartitionableRenderer.RenderResultCallback result) {
        result.result(renderer.renderRows(rows));
    }
}
