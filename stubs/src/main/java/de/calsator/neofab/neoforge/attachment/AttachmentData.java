// Stand-in for the mod loader (see README: stubs/): the attached data of every holder, kept per
// holder object (weakly, so a dropped chunk or entity takes its data with it).
package de.calsator.neofab.neoforge.attachment;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class AttachmentData {
    /**
     * Keys are compared with equals and hashCode, so holders that count as equal share one set of
     * attachments in this stub, unlike NeoForge, where each holder object keeps its own.
     */
    private static final Map<Object, Map<AttachmentType<?>, Object>> DATA = Collections.synchronizedMap(new WeakHashMap<>());

    private AttachmentData() {
    }

    private static Map<AttachmentType<?>, Object> of(Object holder, boolean create) {
        synchronized (DATA) {
            Map<AttachmentType<?>, Object> values = DATA.get(holder);
            if (values == null && create) {
                values = Collections.synchronizedMap(new IdentityHashMap<>());
                DATA.put(holder, values);
            }
            return values;
        }
    }

    public static boolean has(Object holder, AttachmentType<?> type) {
        Map<AttachmentType<?>, Object> values = of(holder, false);
        return values != null && values.containsKey(type);
    }

    /** The attached value; a missing one is created from the type's default and attached first. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object holder, AttachmentType<T> type) {
        Map<AttachmentType<?>, Object> values = of(holder, true);
        synchronized (values) {
            Object value = values.get(type);
            if (value == null) {
                value = type.createDefault(holder instanceof IAttachmentHolder attachable ? attachable : new Detached(holder));
                values.put(type, value);
            }
            return (T) value;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getExisting(Object holder, AttachmentType<T> type) {
        Map<AttachmentType<?>, Object> values = of(holder, false);
        return values == null ? null : (T) values.get(type);
    }

    /** Attaches the value and returns the one it replaces (or null). */
    @SuppressWarnings("unchecked")
    public static <T> T set(Object holder, AttachmentType<T> type, T value) {
        if (value == null) throw new NullPointerException("attachment value");
        return (T) of(holder, true).put(type, value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T remove(Object holder, AttachmentType<T> type) {
        Map<AttachmentType<?>, Object> values = of(holder, false);
        return values == null ? null : (T) values.remove(type);
    }

    /** Stands for a game object that does not declare IAttachmentHolder when a default is created. */
    public record Detached(Object owner) implements IAttachmentHolder {
    }
}
