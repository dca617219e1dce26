package shared;

import androidx.annotation.NonNull;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * 列表工具。
 */
public final class ListUtils {

    /** 空的只读列表。 */
    @NonNull
    public static <T> List<T> emptyList() {
        return CollectionsKt.emptyList();
    }
}
