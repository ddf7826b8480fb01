/*
 * Delivers events by reflection. post walks the registered objects and invokes each handler whose
 * single parameter type accepts the event. handlersOf scans a class and its superclasses once and
 * caches the result per class.
 */
package app.download;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's event bus: a registered object receives each posted event through its public
 * methods annotated with {@link MethodAnnotation} that take one parameter of the event's type.
 * Events are delivered at once, on the posting thread, to every such method.
 */
public class EventBus {
    /**
     * Copy-on-write lets handlers register or unregister while post is iterating.
     */
    private final List<Object> subscribers = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Method>> handlers = new ConcurrentHashMap<>();

    public void register(Object subscriber) {
        // Duplicates are detected by equals and ignored.
        if (subscriber != null && !subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    public void post(Object event) {
        if (event == null) {
            return;
        }
        for (Object subscriber : subscribers) {
            for (Method m : handlersOf(subscriber.getClass())) {
                // isInstance lets a handler for a supertype also receive subtypes. Several
                // matching methods on one subscriber each get the event.
                if (m.getParameterTypes()[0].isInstance(event)) {
                    try {
                        m.invoke(subscriber, event);
                    } catch (ReflectiveOperationException e) {
                        // A handler's exception is unwrapped to its cause and rethrown. This stops
                        // delivery to the remaining subscribers.
                        throw new RuntimeException("Could not deliver " + event.getClass().getSimpleName()
                                + " to " + subscriber.getClass().getName(), e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
    }

    private List<Method> handlersOf(Class<?> type) {
        List<Method> found = handlers.get(type);
        if (found != null) {
            return found;
        }
        found = new ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (m.isAnnotationPresent(MethodAnnotation.class) && Modifier.isPublic(m.getModifiers())
                        && !Modifier.isStatic(m.getModifiers()) && p.length == 1 && !m.isBridge()
                        && seen.add(m.getName() + "(" + p[0].getName() + ")")) {
                    m.setAccessible(true);
                    found.add(m);
                }
            }
        }
        // Two threads scanning the same class at once both store lists holding the same methods.
        handlers.put(type, found);
        return found;
    }
}
