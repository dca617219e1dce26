package shared;

import kotlin.ranges.RangesKt;

/**
 * 数值范围工具。
 */
public final class RangeUtils {

    /** 把 [value] 限制在 [min]..[max] 之内。 */
    public static int coerceIn(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }
}
