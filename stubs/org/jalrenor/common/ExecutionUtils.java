// Stand-in for the maker's library org.jalrenor.common, which no registry serves:
// only what this project calls.
package org.jalrenor.common;

public final class ExecutionUtils {

    private ExecutionUtils() {
    }

    public static Solver newSolver() {
        return new Solver();
    }
}
