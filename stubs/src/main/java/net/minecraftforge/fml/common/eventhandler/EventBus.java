// Stand-in of the host (Forge 14.23.5.2859): calls @SubscribeEvent methods by reflection.
package net.minecraftforge.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * register(Object) subscribes the instance methods, register(Class) the static ones. post walks a
 * snapshot of the listeners, so registering or unregistering during a dispatch is safe and takes
 * effect from the next post.
 */
public class EventBus {
    private static final class Listener {
        final Object owner;
        final Object target;
        final Method method;
        final Class<?> eventType;
        final Type genericType;
        final EventPriority priority;
        final boolean receiveCanceled;

        Listener(Object owner, Object target, Method method, SubscribeEvent info) {
            this.owner = owner; this.target = target; this.method = method;
            eventType = method.getParameterTypes()[0];
            Type param = method.getGenericParameterTypes()[0];
            genericType = param instanceof ParameterizedType && GenericEvent.class.isAssignableFrom(eventType)
                    ? ((ParameterizedType) param).getActualTypeArguments()[0] : null;
            priority = info.priority();
            receiveCanceled = info.receiveCanceled();
        }

        boolean accepts(Event event) {
            if (!eventType.isInstance(event)) return false;
            if (genericType instanceof Class && event instanceof GenericEvent) {
                return ((GenericEvent<?>) event).getGenericType() == genericType;
            }
            return true;
        }
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void register(Object target) {
        boolean statics = target instanceof Class;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Listener l : listeners) if (l.owner == target) return;
        List<Method> methods = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Takes annotated methods of any visibility, declared in the class or any
                // superclass, and then makes them accessible. Forge registers only public methods,
                // which it finds through getMethods.
                if (m.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(m.getModifiers()) == statics) methods.add(m);
            }
        }
        for (Method m : methods) {
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take one Event");
            }
            m.setAccessible(true);
            listeners.add(new Listener(target, statics ? null : target, m, m.getAnnotation(SubscribeEvent.class)));
        }
    }

    public void unregister(Object target) {
        listeners.removeIf(l -> l.owner == target);
    }

    /** Returns whether the event ended canceled. */
    public boolean post(Event event) {
        List<Listener> order = new ArrayList<>();
        for (Listener l : listeners) if (l.accepts(event)) order.add(l);
        order.sort(Comparator.comparing(l -> l.priority));
        for (Listener l : order) {
            if (event.isCanceled() && !l.receiveCanceled) continue;
            try {
                l.method.invoke(l.target, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                if (cause instanceof Error) throw (Error) cause;
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // Returns the canceled flag alone. In Forge, post returns true only for an event marked
        // cancelable, and canceling an event that is not cancelable throws.
        return event.isCanceled();
    }
}
