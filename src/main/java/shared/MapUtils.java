package shared;

import androidx.annotation.NonNull;

import java.util.Map;

import kotlin.collections.MapsKt;

/**
 * Map 工具。
 */
public final class MapUtils {

    /** 空的只读 Map。 */
    @NonNull
    public static <K, V> Map<K, V> emptyMap() {
        return MapsKt.emptyMap();
    }

    /** 保持顺序的可写副本。 */
    @NonNull
    public static <K, V> Map<K, V> toMutableMap(@NonNull Map<? extends K, ? extends V> map) {
        return MapsKt.toMutableMap(map);
    }
}
