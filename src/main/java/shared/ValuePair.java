package shared;

/**
 * 二元组，供就寝时刻（时、分）与唤醒窗口（起、止）使用。
 */
public final class ValuePair<A, B> {

    private final A first;
    private final B second;

    public ValuePair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public A component1() {
        return first;
    }

    public B component2() {
        return second;
    }
}
