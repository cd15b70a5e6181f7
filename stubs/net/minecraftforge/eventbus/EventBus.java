// Stand-in for Forge 1.16.5, the host: called members only.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private final List<Consumer<Object>> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class;
        for (Method method : (isClass ? (Class<?>) target : target.getClass()).getDeclaredMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers()) == isClass) {
                method.setAccessible(true);
                Class<?> eventType = method.getParameterTypes()[0];
                // Listeners run in the order added; Forge's EventPriority on @SubscribeEvent is
                // ignored here.
                listeners.add(event -> {
                    if (eventType.isInstance(event)) {
                        invoke(method, isClass ? null : target, event);
                    }
                });
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void addListener(Consumer<T> listener) {
        // The listener's event type is erased: an event of another type fails the listener's own
        // cast and is passed over.
        listeners.add(event -> {
            // A ClassCastException thrown inside the listener body is also swallowed here; Forge
            // resolves the event type instead.
            try {
                listener.accept((T) event);
            } catch (ClassCastException otherEventType) {
                // not this listener's event
            }
        });
    }

    @Override
    public void post(Object event) {
        listeners.forEach(listener -> listener.accept(event));
    }

    private static void invoke(Method method, Object target, Object event) {
        try {
            method.invoke(target, event);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("Event handler " + method + " failed", e.getCause() == null ? e : e.getCause());
        }
    }
}
