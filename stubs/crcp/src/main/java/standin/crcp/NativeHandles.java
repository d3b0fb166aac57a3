/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadows of the library's Java classes; this file keeps the "native objects" they stand for.
 */
package standin.crcp;

import com.evrebex.maxhub.common.NativeObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The native side's objects, by the handle a NativeObject keeps in its "instance" field. The shadows'
 * createNativeInstance methods are static: NativeObject's constructor calls them before Robolectric has made the
 * shadow of the object being built, so each one files its state here and returns the handle, and the shadow's
 * instance methods find the state again through the object's handle.
 */
final class NativeHandles {

    private static final AtomicLong NEXT = new AtomicLong(0x4352_0000L);
    private static final Map<Long, Object> OBJECTS = new ConcurrentHashMap<>();
    private static volatile Field instanceField;

    private NativeHandles() {
    }

    static long put(Object state) {
        long handle = NEXT.incrementAndGet();
        OBJECTS.put(handle, state);
        return handle;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(long handle) {
        return (T) OBJECTS.get(handle);
    }

    /** The state behind a NativeObject, or null once it was released. */
    static <T> T of(NativeObject object) {
        return get(handleOf(object));
    }

    static void remove(long handle) {
        OBJECTS.remove(handle);
    }

    static void remove(NativeObject object) {
        remove(handleOf(object));
    }

    /** Every live state of a type. */
    static <T> List<T> all(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Object o : OBJECTS.values()) {
            if (type.isInstance(o)) {
                list.add(type.cast(o));
            }
        }
        return list;
    }

    static long handleOf(NativeObject object) {
        try {
            Field f = instanceField;
            if (f == null) {
                f = NativeObject.class.getDeclaredField("instance");
                f.setAccessible(true);
                instanceField = f;
            }
            return f.getLong(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("NativeObject has no handle field", e);
        }
    }
}
