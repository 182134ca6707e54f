package utils;

/**
 * Callback shapes used by the purchase and account code.
 */
public final class Functions {

    private Functions() {
    }

    /**
     * Same shape as BiConsumer: two inputs and no result.
     */
    public interface Action2<A, B> {
        void apply(A first, B second);
    }

    /**
     * Same shape as Consumer.
     */
    public interface DataCallback<T> {
        void apply(T data);
    }
}
