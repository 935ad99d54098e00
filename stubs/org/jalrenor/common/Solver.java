// Stand-in for the maker's library org.jalrenor.common, which no registry serves:
// only what this project calls.
package org.jalrenor.common;

import java.time.Duration;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Solver {

    /**
     * Runs the callables at once and gives the first result that one of them returns without
     * throwing, or empty when none does within the duration. The others are cancelled.
     */
    public Optional<Object> solve(Collection<? extends Callable<Object>> callables, Duration duration) {
        ExecutorService executor = Executors.newCachedThreadPool();
        try {
            return Optional.ofNullable(
                    executor.invokeAny(callables, duration.toMillis(), TimeUnit.MILLISECONDS));
        } catch (ExecutionException | TimeoutException e) {
            return Optional.empty();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Optional.empty();
        } finally {
            executor.shutdownNow();
        }
    }
}
