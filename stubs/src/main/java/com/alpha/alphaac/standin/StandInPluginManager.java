// Stand-in server part: the Bukkit plugin manager, dispatching events to @EventHandler methods by reflection, for running AlphaAC without a Minecraft server.
package com.alpha.alphaac.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

final class StandInPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Object listener, Method method, Class<?> type, EventHandler info, int order) { }

    private final StandInServer server;
    private final List<Handler> handlers = new ArrayList<>();
    Plugin plugin;

    StandInPluginManager(StandInServer server) { this.server = server; }

    /**
     * Registration goes ahead even while the plug-in is disabled, unlike Bukkit, which throws
     * IllegalPluginAccessException.
     */
    @Override public void registerEvents(Listener listener, Plugin owner) {
        Set<Method> methods = new LinkedHashSet<>();
        for (Method m : listener.getClass().getMethods()) methods.add(m);
        for (Method m : listener.getClass().getDeclaredMethods()) methods.add(m);
        for (Method m : methods) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info == null || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 1) continue;
            m.setAccessible(true);
            handlers.add(new Handler(owner, listener, m, m.getParameterTypes()[0], info, handlers.size()));
        }
        handlers.sort(Comparator.comparing((Handler h) -> h.info.priority()).thenComparingInt(Handler::order));
    }

    void unregisterAll(Plugin owner) { handlers.removeIf(h -> h.plugin == owner); }

    /** Calls the handlers whose parameter is exactly the event's class, LOWEST priority first. */
    <E> E call(E event) {
        for (Handler h : new ArrayList<>(handlers)) {
            if (h.type != event.getClass() || !h.plugin.isEnabled()) continue;
            if (h.info.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                server.error(event.getClass().getSimpleName(), e.getCause());
            } catch (ReflectiveOperationException e) {
                server.error(event.getClass().getSimpleName(), e);
            }
        }
        return event;
    }

    /**
     * Only the one loaded plug-in is known here, so any other name gives false, unlike Bukkit,
     * which checks every loaded plug-in.
     */
    @Override public boolean isPluginEnabled(String name) {
        return plugin != null && plugin.getName().equalsIgnoreCase(name) && plugin.isEnabled();
    }
}
