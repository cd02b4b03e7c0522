/*
 * Stand-in for the maker's unpublished date helper com.syvivo.date.SimpleDate,
 * written from its callers in mongo4j (TestMain.test9): only the members they call.
 */
package com.syvivo.date;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A point in time, created as now.
 */
public class SimpleDate extends Date {

    public String format(String pattern) {
        return new SimpleDateFormat(pattern).format(this);
    }
}
