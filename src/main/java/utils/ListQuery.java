package utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Chained filtering and mapping over a list; each step returns a new query.
 */
public final class ListQuery<T> {

    private final List<T> items;

    private ListQuery(List<T> items) {
        this.items = items;
    }

    public static <T> ListQuery<T> of(List<T> items) {
        // The list is copied, so later changes to the caller's list don't show. A null list acts
        // as empty.
        return new ListQuery<>(items != null ? new ArrayList<>(items) : new ArrayList<>());
    }

    public ListQuery<T> filter(Predicate<T> predicate) {
        List<T> result = new ArrayList<>();
        for (T item : items) {
            if (predicate.test(item)) result.add(item);
        }
        return new ListQuery<>(result);
    }

    /** Keeps the first item of each key. */
    public <K> ListQuery<T> distinctBy(Function<T, K> key) {
        Set<K> seen = new HashSet<>();
        // The set belongs to this call, and filter tests items in order, so the first item of each
        // key wins. Keys compare by equals and hashCode.
        return filter(item -> seen.add(key.apply(item)));
    }

    public <R> ListQuery<R> map(Function<T, R> mapper) {
        List<R> result = new ArrayList<>();
        for (T item : items) result.add(mapper.apply(item));
        return new ListQuery<>(result);
    }

    public boolean any(Predicate<T> predicate) {
        // The predicate runs on every item and there is no early exit.
        return !filter(predicate).items.isEmpty();
    }

    /** The first item, or null when there is none. */
    public T first() {
        // A null stored as the first item also gives null.
        return items.isEmpty() ? null : items.get(0);
    }

    public List<T> toList() {
        // This is a copy; changing it leaves the query untouched.
        return new ArrayList<>(items);
    }
}
