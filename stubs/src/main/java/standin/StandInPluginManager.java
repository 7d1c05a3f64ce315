// Stand-in for the Paper server API (not a rebuilt server): the host's event dispatch.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** Finds @EventHandler methods and calls them for each event whose type they accept. */
final class StandInPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventHandler settings) {
    }

    private final StandInServer server;
    /** In registration order; sorting by priority keeps that order within a priority. */
    private final List<Handler> handlers = new ArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    /** Public and private methods alike; within one listener they are taken in name order. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> found = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        found.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        List<Method> methods = new ArrayList<>(found);
        methods.sort(Comparator.comparing(Method::getName).thenComparing(Method::toGenericString));
        for (Method method : methods) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                server.log(Level.SEVERE, plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass(), null);
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, parameters[0], settings));
        }
    }

    /** A handler that throws is logged and the others still run. */
    @Override
    public void callEvent(Event event) {
        // Unlike Paper, which throws when an event is fired on a thread its async flag does not
        // allow, this stub fires any event on any thread.
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            // Any handler whose parameter type the event is an instance of matches here; Bukkit
            // instead calls only the handlers in the event's own HandlerList, so a handler for a
            // supertype with a separate list would not be called there.
            if (handler.type().isInstance(event)) {
                matching.add(handler);
            }
        }
        matching.sort(Comparator.comparing((Handler handler) -> handler.settings().priority()));
        for (Handler handler : matching) {
            if (handler.settings().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException ex) {
                Plugin plugin = handler.plugin();
                server.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + plugin.getName() + " v" + plugin.getDescription().getVersion(), ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    void clear() {
        handlers.clear();
    }
}
