// Starts the Paper stand-in: loads the plugin jar named on the command line and runs the console.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.block.Biome;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

public final class Main
{
    private Main()
    {
    }

    public static void main(@NotNull String[] args) throws Exception
    {
        URLClassLoader loader = new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() }, Main.class.getClassLoader());
        Server server = new Server();
        server.createWorld("world", World.Environment.NORMAL, Biome.PLAINS);
        server.createWorld("world_nether", World.Environment.NETHER, Biome.NETHER_WASTES);

        String name = (String) Server.readDescription(loader).get("name");
        JavaPlugin plugin = server.loadPlugin(loader, new File("plugins", name));
        server.enablePlugin(plugin);

        // Lines are read on their own thread and run between ticks, on this one.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() ->
            {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in)))
                {
                    for (String line = in.readLine(); line != null; line = in.readLine())
                    {
                        lines.add(line.trim());
                    }
                }
                catch (IOException ignored)
                {
                    // A closed input ends the server like the end of input.
                }

                lines.add("stop");
            });
        reader.setDaemon(true);
        reader.start();

        while (true)
        {
            for (String line = lines.poll(); line != null; line = lines.poll())
            {
                if (line.equals("stop"))
                {
                    server.disablePlugin(plugin);
                    return;
                }

                if (!line.isEmpty() && !server.dispatchCommand(server.getConsoleSender(), line))
                {
                    System.out.println("Unknown command: " + line);
                }
            }

            server.tick();
            // The pause is a fixed 50 ms after each tick, so time spent inside a tick drops the
            // rate below the 20 ticks a second that Paper aims for.
            Thread.sleep(50);
        }
    }
}
