/*
 * Stand-in for the maker's unpublished date helper com.syvivo.date.DateDiff,
 * written from its callers in mongo4j (TestMain.test9): only the members they call.
 */
package com.syvivo.date;

/**
 * The time between two dates.
 */
public class DateDiff {

    private final long millis;

    public DateDiff(SimpleDate start, SimpleDate end) {
        millis = end.getTime() - start.getTime();
    }

    @Override
    public String toString() {
        return millis + " ms";
    }
}
