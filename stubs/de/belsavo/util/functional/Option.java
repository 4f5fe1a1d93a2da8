// Stand-in for the library de.belsavo.util, which no registry serves: only what this project calls.
package de.belsavo.util.functional;

/**
 * A value that may be missing.
 */
public final class Option<T> {

    private static final Option<?> NONE = new Option<Object>(null);

    private final T value;

    private Option(final T value) {
        this.value = value;
    }

    public static <T> Option<T> some(final T value) {
        if (value == null) {
            throw new IllegalArgumentException("some(null)");
        }
        return new Option<T>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    /** none for null, else some. */
    public static <T> Option<T> maybe(final T value) {
        return value == null ? Option.<T>none() : some(value);
    }

    public boolean isSome() {
        return value != null;
    }

    public boolean isNone() {
        return value == null;
    }

    /** The value; throws on none. */
    public T some() {
        if (value == null) {
            throw new IllegalStateException("none has no value");
        }
        return value;
    }

    public T getOrElse(final T other) {
        return value == null ? other : value;
    }
}
