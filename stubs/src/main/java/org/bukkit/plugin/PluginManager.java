// Stands in for Paper's PluginManager: the @EventHandler methods of registered listeners.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

public final class PluginManager
{
    private record Handler(@NotNull Listener listener, @NotNull Method method, @NotNull EventHandler settings)
    {
    }

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(@NotNull Listener listener, @NotNull JavaPlugin plugin)
    {
        for (Method method : listener.getClass().getMethods())
        {
            EventHandler settings = method.getAnnotation(EventHandler.class);

            if (settings != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0]))
            {
                handlers.add(new Handler(listener, method, settings));
            }
        }

        // The sort is stable, so handlers of one priority run in the order they were registered.
        handlers.sort(Comparator.comparing(handler -> handler.settings().priority()));
    }

    /**
     * Runs the handlers for this event, LOWEST to MONITOR; an ignoreCancelled one is skipped while it is cancelled.
     */
    public void callEvent(@NotNull Event event)
    {
        for (Handler handler : List.copyOf(handlers))
        {
            if (!handler.method().getParameterTypes()[0].isInstance(event) || (handler.settings().ignoreCancelled() && event.isCancelled()))
            {
                continue;
            }

            try
            {
                handler.method().invoke(handler.listener(), event);
            }
            catch (IllegalAccessException exception)
            {
                throw new IllegalStateException(exception);
            }
            catch (InvocationTargetException exception)
            {
                throw exception.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(exception.getCause());
            }
        }
    }
}
