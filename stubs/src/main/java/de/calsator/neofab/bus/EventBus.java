// Stand-in for the mod loader (see README: stubs/): the event bus behind IEventBus.
package de.calsator.neofab.bus;

import de.calsator.neofab.bus.api.Event;
import de.calsator.neofab.bus.api.EventPriority;
import de.calsator.neofab.bus.api.ICancellableEvent;
import de.calsator.neofab.bus.api.IEventBus;
import de.calsator.neofab.bus.api.SubscribeEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class EventBus implements IEventBus {
    private final String name;
    /** Kept sorted by priority; equal priorities stay in the order they were added. */
    private final List<Listener> listeners = new ArrayList<>();

    public EventBus(String name) {
        this.name = name;
    }

    /**
     * One listener. With no event class given, {@code accepts} remembers per event class whether
     * the listener's parameter type took it (a lambda's erased accept(Object) casts on entry).
     */
    private record Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Object> consumer,
                            Map<Class<?>, Boolean> accepts) {
    }

    @Override
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        addListener(EventPriority.NORMAL, false, eventType, listener);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> listener) {
        add(new Listener(priority, receiveCanceled, eventType, cast(listener), null));
    }

    @SuppressWarnings("unchecked")
    private static Consumer<Object> cast(Consumer<?> listener) {
        return (Consumer<Object>) listener;
    }

    private synchronized void add(Listener listener) {
        int at = listeners.size();
        while (at > 0 && listeners.get(at - 1).priority().ordinal() > listener.priority().ordinal()) at--;
        listeners.add(at, listener);
    }

    /**
     * Registers the {@link SubscribeEvent} methods of {@code type} (static ones when {@code receiver}
     * is null, else the receiver's instance ones) whose event type passes {@code takes}; returns how many.
     */
    public int register(Class<?> type, Object receiver, Predicate<Class<?>> takes) {
        int found = 0;
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null || Modifier.isStatic(method.getModifiers()) != (receiver == null)) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0]))
                throw new IllegalArgumentException("@SubscribeEvent method " + method + " must take one event");
            Class<?> eventType = method.getParameterTypes()[0];
            if (!takes.test(eventType)) continue;
            method.setAccessible(true);
            add(new Listener(subscribe.priority(), subscribe.receiveCanceled(), eventType, event -> {
                try {
                    method.invoke(receiver, event);
                } catch (InvocationTargetException failure) {
                    if (failure.getCause() instanceof RuntimeException runtime) throw runtime;
                    if (failure.getCause() instanceof Error error) throw error;
                    throw new IllegalStateException(failure.getCause());
                } catch (IllegalAccessException failure) {
                    throw new IllegalStateException(failure);
                }
            }, null));
            found++;
        }
        return found;
    }

    @Override
    public <T extends Event> T post(T event) {
        List<Listener> current;
        synchronized (this) {
            current = List.copyOf(listeners);
        }
        for (Listener listener : current) {
            if (event instanceof ICancellableEvent cancellable && cancellable.isCanceled() && !listener.receiveCanceled())
                continue;
            if (listener.type() != null) {
                if (listener.type().isInstance(event)) listener.consumer().accept(event);
                continue;
            }
            Boolean accepted = listener.accepts().get(event.getClass());
            if (accepted == Boolean.FALSE) continue;
            if (accepted == null) {
                listener.accepts().put(event.getClass(), deliverUntyped(listener.consumer(), event));
            } else {
                listener.consumer().accept(event);
            }
        }
        return event;
    }

    /** False when the listener's own parameter cast refused the event (and nothing ran). */
    private static boolean deliverUntyped(Consumer<Object> consumer, Event event) {
        try {
            consumer.accept(event);
            return true;
        } catch (ClassCastException refused) {
            StackTraceElement[] trace = refused.getStackTrace();
            // A lambda's cast happens in its hidden class, whose frame is not shown: the top frame is
            // then this method. A plain Consumer class casts in its bridge accept(Object).
            boolean atEntry = trace.length > 0 && (trace[0].getClassName().equals(EventBus.class.getName())
                    && trace[0].getMethodName().equals("deliverUntyped")
                    || trace[0].getClassName().equals(consumer.getClass().getName()) && trace[0].getMethodName().equals("accept"));
            if (atEntry) return false;
            throw refused;
        }
    }

    @Override
    public String toString() {
        return "EventBus[" + name + "]";
    }
}
