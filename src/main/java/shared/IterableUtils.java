package shared;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * 列表取值工具。
 */
public final class IterableUtils {

    /** 最后一个元素；列表为空时返回 null。 */
    @Nullable
    public static <T> T lastOrNull(@NonNull List<? extends T> list) {
        return CollectionsKt.lastOrNull(list);
    }
}
