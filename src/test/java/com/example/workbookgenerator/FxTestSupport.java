/*
 * Lets tests start the JavaFX toolkit any number of times and run a Callable on the FX thread
 * while the calling thread blocks for its result. startFx ignores the error from a second start,
 * and onFx hands the result or the thrown Throwable back through a CompletableFuture.
 */
package com.example.workbookgenerator;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/** Starts the JavaFX toolkit once for the tests and runs work on its thread. */
public final class FxTestSupport {
    private FxTestSupport() {
    }

    public static void startFx() {
        try {
            // Platform.startup throws IllegalStateException once the toolkit is running.
            // Swallowing it lets every test class call this method.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
    }

    public static <T> T onFx(Callable<T> work) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(work.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        // Waits at most 60 seconds and throws TimeoutException if the FX thread has not finished
        // by then.
        return f.get(60, TimeUnit.SECONDS);
    }
}
