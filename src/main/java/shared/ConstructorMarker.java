package shared;

/**
 * 默认参数构造函数的占位类型，不会被创建。
 */
public final class ConstructorMarker {

    private ConstructorMarker() {
    }
}
