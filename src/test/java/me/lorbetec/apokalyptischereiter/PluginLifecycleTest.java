/*
 * Tests the plugin's start-up, reload command, tab completion and shutdown on a simulated server.
 * Enabling must copy the bundled config.yml into the data folder only when none exists and
 * register the apokalyptischereiter command. The reload subcommand must need permission and apply
 * an edited file, and any other input gets a usage line. Disabling must strip the plugin's named
 * goals from mobs in all worlds. Each test builds its own TestServer on a fresh temporary folder.
 */
package me.lorbetec.apokalyptischereiter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.SkeletonHorse;
import org.bukkit.entity.ZombieHorse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLifecycleTest
{
    @TempDir
    File dataFolder;

    @Test
    void enablingWritesTheConfigOnceAndRegistersTheCommand() throws Exception
    {
        TestServer test = new TestServer(dataFolder);
        File config = new File(dataFolder, "config.yml");

        try (InputStream bundled = TestServer.class.getResourceAsStream("/config.yml"))
        {
            // The written file must equal the bundled resource byte for byte.
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(config.toPath()));
        }

        assertNotNull(test.plugin.getCommand("apokalyptischereiter"));
        // No command is registered under the name reiter.
        assertNull(test.plugin.getCommand("reiter"));

        test.server.disablePlugin(test.plugin);
        // Overwriting the file after disabling, then enabling again, shows an existing config is
        // kept rather than replaced by the bundled one.
        Files.writeString(config.toPath(), "general: {}\n");
        new TestServer(dataFolder);
        assertEquals("general: {}\n", Files.readString(config.toPath()));
    }

    @Test
    void reloadNeedsThePermissionAndAppliesTheEditedConfig() throws Exception
    {
        TestServer test = new TestServer(dataFolder);
        ZombieHorse zombieHorse = TestServer.spawn(test.world, ZombieHorse.class, 0, 64, 0);
        Player player = TestServer.spawn(test.world, Player.class, 10, 64, 0);
        test.tick(2);
        assertSame(player, zombieHorse.getTarget());

        // edit changes the stored file only; the target still held two ticks later shows nothing
        // applies until a reload.
        test.edit("mobs.zombie-horse.enabled", false);
        test.server.dispatchCommand(player, "apokalyptischereiter reload");
        // Without op, the player gets only the permission message and the reload does not happen.
        assertEquals(List.of("[ApokalyptischeReiter] You do not have permission to use this command."), player.getReceivedMessages());
        test.tick(2);
        assertSame(player, zombieHorse.getTarget());

        player.setOp(true);
        test.server.dispatchCommand(player, "apokalyptischereiter reload");
        // Index 1, because the denial from the first attempt sits at index 0.
        assertEquals("[ApokalyptischeReiter] Configuration reloaded successfully.", player.getReceivedMessages().get(1));
        // Forty ticks after the reload disabled zombie horses, the horse has dropped its target.
        test.tick(40);
        assertNull(zombieHorse.getTarget());

        CommandSender console = test.server.getConsoleSender();
        test.server.dispatchCommand(console, "apokalyptischereiter reload");

        // A bare command, an extra argument and an unknown subcommand each get the usage line.
        for (String line : List.of("apokalyptischereiter", "apokalyptischereiter reload now", "apokalyptischereiter help"))
        {
            test.server.dispatchCommand(console, line);
        }

        // The enable notice is the console's first message, so it comes before the reload reply.
        assertEquals(List.of(
                "[ApokalyptischeReiter] Plugin has been enabled.",
                "[ApokalyptischeReiter] Configuration reloaded successfully.",
                "[ApokalyptischeReiter] Usage: /apokalyptischereiter reload",
                "[ApokalyptischeReiter] Usage: /apokalyptischereiter reload",
                "[ApokalyptischeReiter] Usage: /apokalyptischereiter reload"), console.getReceivedMessages());
    }

    @Test
    void tabCompletionOffersReloadForTheFirstArgumentOnly() throws Exception
    {
        TestServer test = new TestServer(dataFolder);
        PluginCommand command = test.plugin.getCommand("apokalyptischereiter");
        CommandSender console = test.server.getConsoleSender();

        // Completion matches by prefix: an empty or "re" argument gives reload, "x" gives nothing,
        // and a second argument gets nothing.
        assertEquals(List.of("reload"), command.tabComplete(console, "apokalyptischereiter", new String[] { "" }));
        assertEquals(List.of("reload"), command.tabComplete(console, "apokalyptischereiter", new String[] { "re" }));
        assertEquals(List.of(), command.tabComplete(console, "apokalyptischereiter", new String[] { "x" }));
        assertEquals(List.of(), command.tabComplete(console, "apokalyptischereiter", new String[] { "reload", "" }));
    }

    @Test
    void disablingRemovesThePluginsGoalsInEveryWorld() throws Exception
    {
        TestServer test = new TestServer(dataFolder);
        // A nether world shows goal removal reaches beyond the main world.
        World nether = test.world(World.Environment.NETHER, Biome.NETHER_WASTES);
        // The horse 60 blocks from the zombie horse still has the flee goal after one tick, so the
        // goal is added regardless of distance.
        List<Mob> mobs = List.of(
                TestServer.spawn(test.world, ZombieHorse.class, 0, 64, 0),
                TestServer.spawn(test.world, Horse.class, 60, 64, 0),
                TestServer.spawn(nether, SkeletonHorse.class, 0, 64, 0));
        test.tick(1);
        assertTrue(test.hasGoal(mobs.get(0), "attack_targets"));
        assertTrue(test.hasGoal(mobs.get(1), "flee_zombie_horse"));
        assertTrue(test.hasGoal(mobs.get(2), "escape_sunlight"));

        test.server.disablePlugin(test.plugin);
        // Forty ticks after disabling, none of the three goal names remain on any of the mobs.
        test.tick(40);

        for (Mob mob : mobs)
        {
            for (String goal : List.of("attack_targets", "flee_zombie_horse", "escape_sunlight"))
            {
                assertFalse(test.hasGoal(mob, goal), goal);
            }
        }
    }
}
