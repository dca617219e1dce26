/*
 * Every store reads and writes through this one SharedPreferences handle, and init must run before
 * any get or put because sp stays null until then. Each write uses apply(), which updates the
 * in-memory values at once and writes them to disk asynchronously.
 */
package shared;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 应用唯一的 SharedPreferences 文件，由 Application 启动时打开。
 */
public final class Prefs {

    public static final Prefs INSTANCE = new Prefs();

    private static final String FILE = "shenqia_sleep_daily";

    /**
     * Null until init runs; a later init call reopens the same file.
     */
    private SharedPreferences sp;

    public void init(@NonNull Context context) {
        sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    @Nullable
    public String getString(@NonNull String key, @Nullable String def) {
        return sp.getString(key, def);
    }

    /** 默认参数入口：mask 第 2 位置位时 def 取 null。 */
    public static String getString$default(Prefs prefs, String key, String def, int mask, Object marker) {
        // Bit 2 set means the caller omitted def, so null is passed; the other mask bits and
        // marker are not read.
        return prefs.getString(key, (mask & 2) != 0 ? null : def);
    }

    public void putString(@NonNull String key, @Nullable String value) {
        // Each put opens its own editor for a single key, so consecutive puts are separate edits.
        sp.edit().putString(key, value).apply();
    }

    public void putLong(@NonNull String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public int getInt(@NonNull String key, int def) {
        return sp.getInt(key, def);
    }

    public void putInt(@NonNull String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(@NonNull String key, boolean def) {
        return sp.getBoolean(key, def);
    }

    public void putBoolean(@NonNull String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }
}
