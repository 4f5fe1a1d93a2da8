// Stand-in for the library de.belsavo.util, which no registry serves: only what this project calls.
package de.belsavo.util.functional;

/**
 * One of two values, the left or the right one.
 */
public final class Either<L, R> {

    private final Option<L> left;
    private final Option<R> right;

    private Either(final Option<L> left, final Option<R> right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Either<L, R> left(final L value) {
        return new Either<L, R>(Option.some(value), Option.<R>none());
    }

    public static <L, R> Either<L, R> right(final R value) {
        return new Either<L, R>(Option.<L>none(), Option.some(value));
    }

    public boolean isLeft() {
        return left.isSome();
    }

    public Option<L> leftOption() {
        return left;
    }

    public Option<R> rightOption() {
        return right;
    }
}
