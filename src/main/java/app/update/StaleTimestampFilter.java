package app.update;

import java.util.function.Predicate;

// Истина, если отметка дальше двух суток от опорной в любую сторону
public final class StaleTimestampFilter implements Predicate {
    @Override
    public final boolean test(Object obj) {
        long longValue = (Long) obj;
        // 172800000 ms is 48 h. A gap of exactly 48 h in either direction is not stale.
        return this.timestamp - longValue > 172800000L || longValue - this.timestamp > 172800000L;
    }

    public StaleTimestampFilter(long j) {
        this.timestamp = j;
    }

    public final long timestamp;
}
