package unnamed;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Cached reflective lookup of int constants on
 * {@code android.hardware.bydauto.BYDAutoFeatureIds} and its nested classes.
 */
public abstract class FeatureIdLookup {

    /** Per-name memo cache. */
    public static final HashMap featureIdCache = new HashMap<>();

    /**
     * Every failure yields null instead of throwing. The outer class is checked before nested
     * classes, and the first nested match wins.
     */
    public static Integer findFeatureId(String fieldName) {
        try {
            Costs.applyHiddenApiExemption();
            Class<?> outer = Class.forName("android.hardware.bydauto.BYDAutoFeatureIds");

            Integer found = null;
            try {
                Field f = outer.getDeclaredField(fieldName);
                f.setAccessible(true);
                // getInt(null) reads only static fields. An instance field throws here and the
                // search continues.
                found = f.getInt(null);
            } catch (Throwable ignored) {
                // Missing or unreadable field: keep searching.
            }

            if (found != null) {
                return found;
            }

            // Fallback: scan every nested class of the outer type for the same name.
            for (Class nested : outer.getDeclaredClasses()) {
                try {
                    Field f = nested.getDeclaredField(fieldName);
                    f.setAccessible(true);
                    Integer nestedFound = f.getInt(null);
                    if (nestedFound != null) {
                        return nestedFound;
                    }
                } catch (Throwable ignored) {
                    // Missing or unreadable field: try the next nested class.
                }
            }

            return null;
        } catch (Throwable outerFailure) {
            return null;
        }
    }

    /**
     * Gets the cached feature ID for a given field name, computing and
     * caching it on first request.
     *
     * @param defaultValue Fallback if the field can't be read by reflection.
     */
    public static synchronized int getFeatureId(int defaultValue, String fieldName) {
        // Synchronized because the cache is a shared HashMap. The default is cached as well, so
        // later calls for the same name get the first default.
        HashMap cache = featureIdCache;
        Integer cached = (Integer) cache.get(fieldName);
        if (cached == null) {
            cached = findFeatureId(fieldName);
            if (cached == null) {
                cached = defaultValue;
            }
            cache.put(fieldName, cached);
        }
        return cached;
    }
}
