/*
 * Non-instantiable entry point; each waterfall() call returns a new builder.
 */
package com.lge.clip.vertxAsync;

import com.lge.clip.vertxAsync.internal.WaterfallBuilderImpl;

public final class Async {

    private Async() {
    }

    public static WaterfallBuilder waterfall() {
        return new WaterfallBuilderImpl();
    }
}
