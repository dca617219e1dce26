package shared;

/**
 * 二元组的构造入口。
 */
public final class Pairs {

    public static <A, B> ValuePair<A, B> of(A first, B second) {
        return new ValuePair<>(first, second);
    }
}
