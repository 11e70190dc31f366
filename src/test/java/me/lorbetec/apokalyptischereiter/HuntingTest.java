/*
 * Tests undead horse behaviour on a simulated server: which players or horses a zombie or skeleton
 * horse targets and strikes, how ordinary horses flee, how skeleton horses burn in daylight and
 * seek shade or water, and what peaceful difficulty and the in-water controller do. Each test
 * builds a TestServer in a fresh temporary data folder and changes settings with configure. It
 * places mobs and blocks with spawn and fill, advances time with tick, then checks targets,
 * health, horizontal positions, fire ticks and goal names. Scenarios that must not affect each
 * other each get their own world from test.world().
 */
package me.lorbetec.apokalyptischereiter;

import static me.lorbetec.apokalyptischereiter.TestServer.fill;
import static me.lorbetec.apokalyptischereiter.TestServer.spawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Donkey;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Mule;
import org.bukkit.entity.Player;
import org.bukkit.entity.SkeletonHorse;
import org.bukkit.entity.ZombieHorse;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HuntingTest
{
    /**
     * JUnit supplies a new empty folder for each test, so a config written in one test cannot
     * carry into the next.
     */
    @TempDir
    File dataFolder;

    private TestServer test;

    @BeforeEach
    void start() throws Exception
    {
        // A new server per test keeps worlds, mobs and configured values from leaking between
        // tests.
        test = new TestServer(dataFolder);
    }

    /**
     * Compares only X and Z, within 1e-9, so the height a mob settles at is ignored while computed
     * flee and shade coordinates must match exactly.
     */
    private static void assertAt(double x, double z, @NotNull Location location)
    {
        assertEquals(x, location.getX(), 1e-9);
        assertEquals(z, location.getZ(), 1e-9);
    }

    @Test
    void zombieHorseHuntsAndHitsTheNearestVisiblePlayer() throws Exception
    {
        // The 2000-tick cooldown is far longer than the 100 ticks run, so at most one hit lands:
        // 20 health minus 3 damage gives the expected 17.
        test.configure("mobs.zombie-horse.attack-damage", 3.0, "mobs.zombie-horse.attack-cooldown-ticks", 2000);
        ZombieHorse zombieHorse = spawn(test.world, ZombieHorse.class, 0, 64, 0);
        Player far = spawn(test.world, Player.class, -20, 64, 0);
        // The near player is 10 blocks off and the far one 20, so choosing the nearest means the
        // player at x 10.
        Player near = spawn(test.world, Player.class, 10, 64, 0);

        test.tick(100);

        assertSame(near, zombieHorse.getTarget());
        // The horse must end within 2.4 blocks of its target, compared as squared distance to
        // avoid a square root.
        assertTrue(zombieHorse.getLocation().distanceSquared(near.getLocation()) <= 2.4 * 2.4);
        assertEquals(17.0, near.getHealth());
        // The far player keeps full health, so only the chosen target was struck.
        assertEquals(20.0, far.getHealth());
    }

    @Test
    void undeadHorsesSpareTheirRiderAndOwner() throws Exception
    {
        test.configure("mobs.zombie-horse.attack-cooldown-ticks", 2000);
        ZombieHorse ridden = spawn(test.world, ZombieHorse.class, 0, 64, 0);
        Player rider = spawn(test.world, Player.class, 0, 64, 0);
        // Rider and horse share one spot, making the rider the closest player; a null target
        // therefore means riders are excluded, not just outranked.
        ridden.addPassenger(rider);

        World night = test.world();
        // Night time keeps the skeleton horse from burning; the armor test shows a burning
        // skeleton horse takes no target.
        night.setTime(13000);
        SkeletonHorse owned = spawn(night, SkeletonHorse.class, 0, 64, 0);
        Player owner = spawn(night, Player.class, 1, 64, 0);
        owned.setOwner(owner);
        // The owner is 1 block away and the stranger 10, so targeting the stranger and leaving the
        // owner at 20 health shows owners are excluded.
        Player stranger = spawn(night, Player.class, -10, 64, 0);

        test.tick(40);
        assertNull(ridden.getTarget());
        assertEquals(20.0, rider.getHealth());
        assertSame(stranger, owned.getTarget());
        assertEquals(20.0, owner.getHealth());
    }

    @Test
    void ignoredGameModesRangeAndWallsHidePlayers() throws Exception
    {
        // With a detection range of 15, the player at 12 blocks is in reach and the one at 16 is
        // not.
        test.configure("mobs.zombie-horse.detection-range", 15.0);
        World modes = test.world();
        ZombieHorse modesHunter = spawn(modes, ZombieHorse.class, 0, 64, 0);
        spawn(modes, Player.class, 3, 64, 0).setGameMode(GameMode.CREATIVE);
        // Creative and spectator players stand 3 blocks away, closer than the survival player at
        // 12, so picking the survivor shows both modes are skipped.
        spawn(modes, Player.class, -3, 64, 0).setGameMode(GameMode.SPECTATOR);
        Player survivor = spawn(modes, Player.class, 12, 64, 0);

        World distant = test.world();
        ZombieHorse distantHunter = spawn(distant, ZombieHorse.class, 0, 64, 0);
        spawn(distant, Player.class, 16, 64, 0);

        World walled = test.world();
        // Half-block coordinates centre hunter and player in their blocks, so the sight line runs
        // along z 0.5 straight through the wall.
        ZombieHorse walledHunter = spawn(walled, ZombieHorse.class, 0.5, 64, 0.5);
        Player hidden = spawn(walled, Player.class, 10.5, 64, 0.5);
        // A stone wall at x 5, covering y 64 to 66 and z -1 to 1, blocks the line between hunter
        // and player.
        fill(walled, Material.STONE, 5, 64, -1, 5, 66, 1);

        test.tick(2);
        assertSame(survivor, modesHunter.getTarget());
        assertNull(distantHunter.getTarget());
        assertNull(walledHunter.getTarget());

        // Turning off line of sight on the running server lets the same hidden player become the
        // target within two ticks.
        test.configure("general.require-line-of-sight", false);
        test.tick(2);
        assertSame(hidden, walledHunter.getTarget());
    }

    @Test
    void zombieHorseGoesForHorsesUntilItSeesAPlayer() throws Exception
    {
        ZombieHorse zombieHorse = spawn(test.world, ZombieHorse.class, 0, 64, 0);
        Mule mule = spawn(test.world, Mule.class, 0, 64, 6);
        // The mule is 6 blocks away and the horse 9, so the nearer mule is picked.
        spawn(test.world, Horse.class, 0, 64, -9);
        test.tick(2);
        assertSame(mule, zombieHorse.getTarget());

        // The player at 12 blocks is farther than the mule, yet takes over as target after one
        // tick, so a visible player outranks horses.
        Player player = spawn(test.world, Player.class, 12, 64, 0);
        test.tick(1);
        assertSame(player, zombieHorse.getTarget());

        // With horse attacks off, a horse 5 blocks away in a separate world draws no target.
        test.configure("mobs.zombie-horse.attack-horses", false);
        World other = test.world();
        ZombieHorse idle = spawn(other, ZombieHorse.class, 0, 64, 0);
        spawn(other, Horse.class, 5, 64, 0);
        test.tick(2);
        assertNull(idle.getTarget());
    }

    @Test
    void skeletonHorseHuntsPlayersWithItsOwnSettingsButNeverHorses() throws Exception
    {
        test.configure("mobs.skeleton-horse.attack-damage", 5.0, "mobs.skeleton-horse.attack-cooldown-ticks", 2000);
        // Night time keeps this skeleton horse from burning, which would otherwise stop it from
        // targeting.
        test.world.setTime(13000);
        SkeletonHorse skeletonHorse = spawn(test.world, SkeletonHorse.class, 0, 64, 0);
        // A horse 3 blocks away is not chosen in 5 ticks, unlike the zombie horse case above.
        spawn(test.world, Horse.class, 3, 64, 0);
        test.tick(5);
        assertNull(skeletonHorse.getTarget());

        Player player = spawn(test.world, Player.class, -10, 64, 0);
        test.tick(100);
        assertSame(player, skeletonHorse.getTarget());
        // The skeleton horse uses its own damage of 5: 20 minus 5 leaves 15, and the 2000-tick
        // cooldown allows one hit in 100 ticks.
        assertEquals(15.0, player.getHealth());
    }

    @Test
    void horsesDonkeysAndMulesFleeAZombieHorseTwelveBlocks() throws Exception
    {
        // The zombie horse stands still and path refreshes never come, so each runs to its one flee point.
        test.configure("mobs.zombie-horse.enabled", false, "general.path-refresh-ticks", 1000);
        spawn(test.world, ZombieHorse.class, 0, 64, 0);
        // Each prey's flee point lies on the line from the zombie horse through the prey, 12
        // blocks farther out: the horse at (3, 4) starts 5 away, so it ends 17 away at (3*17/5,
        // 4*17/5) = (10.2, 13.6).
        List<AbstractHorse> prey = List.of(
                spawn(test.world, Horse.class, 3, 64, 4),
                spawn(test.world, Donkey.class, -3, 64, 4),
                spawn(test.world, Mule.class, 0, 64, -5));

        test.tick(100);

        assertAt(3 * 17 / 5.0, 4 * 17 / 5.0, prey.get(0).getLocation());
        assertAt(-3 * 17 / 5.0, 4 * 17 / 5.0, prey.get(1).getLocation());
        // The mule starts 5 blocks along negative z, so 5 plus 12 puts it at z -17.
        assertAt(0, -17, prey.get(2).getLocation());

        // With fleeing turned off, a horse in a separate world stays at its spawn point (3, 4)
        // over 20 ticks.
        test.configure("general.horses-flee-from-zombie-horse", false);
        World calm = test.world();
        spawn(calm, ZombieHorse.class, 0, 64, 0);
        Horse horse = spawn(calm, Horse.class, 3, 64, 4);
        test.tick(20);
        assertAt(3, 4, horse.getLocation());
    }

    @Test
    void skeletonHorseInTheSunBurnsAndWalksIntoShade() throws Exception
    {
        // Armor generation is off so no spawned skeleton horse wears armor, which would keep it
        // from burning.
        test.configure("horse-armor.enabled", false);
        World dry = shadedWorld();
        // The horse stands at x 0.5, so the water at x -5 and the roofed feet block at x 5 both
        // lie 5 blocks off.
        dry.getBlockAt(-5, 64, 0).setType(Material.WATER);
        SkeletonHorse skeletonHorse = spawn(dry, SkeletonHorse.class, 0.5, 64, 0.5);

        test.tick(1);
        // One tick in sunlight gives at least 40 fire ticks.
        assertTrue(skeletonHorse.getFireTicks() >= 40);

        // Shade and water lie 5 blocks off: shade wins, and the horse stops once it is under the roof.
        test.tick(40);
        assertEquals(dry.getBlockAt(5, 64, 0), skeletonHorse.getLocation().getBlock());
        assertEquals(0, skeletonHorse.getFireTicks());

        // Under the roof the fire counter set to 100 still reads 100 after 10 ticks, so a shaded
        // horse is neither extinguished nor re-ignited.
        skeletonHorse.setFireTicks(100);
        test.tick(10);
        assertEquals(100, skeletonHorse.getFireTicks());

        World wet = shadedWorld();
        // Here the water is 3 blocks away against 5 for the shade, so the nearer water wins and
        // the horse ends in that block with no fire.
        wet.getBlockAt(-3, 64, 0).setType(Material.WATER);
        SkeletonHorse swimmer = spawn(wet, SkeletonHorse.class, 0.5, 64, 0.5);
        test.tick(40);
        assertEquals(wet.getBlockAt(-3, 64, 0), swimmer.getLocation().getBlock());
        assertEquals(0, swimmer.getFireTicks());

        // A search radius of 3 reaches neither the shade 5 blocks away nor any water, so the horse
        // stays at its spawn point and keeps burning.
        test.configure("mobs.skeleton-horse.shade-search-radius", 3);
        SkeletonHorse stranded = spawn(shadedWorld(), SkeletonHorse.class, 0.5, 64, 0.5);
        test.tick(40);
        assertAt(0.5, 0.5, stranded.getLocation());
        assertTrue(stranded.getFireTicks() > 0);
    }

    /**
     * A stone floor at y 63 with one roofed spot, its feet block at (5, 64, 0).
     */
    @NotNull
    private World shadedWorld()
    {
        World world = test.world();
        // The floor spans x and z from -8 to 8, under every spot these tests use.
        fill(world, Material.STONE, -8, 63, -8, 8, 63, 8);
        // The single roof block sits two above the feet block at y 64, leaving y 65 open for the
        // horse to stand in.
        world.getBlockAt(5, 66, 0).setType(Material.STONE);
        return world;
    }

    @Test
    void armorNightStormAndTheSettingSpareSkeletonHorsesAndSunStopsTheirAttack() throws Exception
    {
        // Generated armor is off so only the horse armored by hand below wears any.
        test.configure("horse-armor.enabled", false);
        SkeletonHorse armored = spawn(test.world, SkeletonHorse.class, 0, 64, 0);
        armored.getEquipment().setItem(EquipmentSlot.BODY, new ItemStack(Material.LEATHER_HORSE_ARMOR, 1), true);
        World night = test.world();
        night.setTime(13000);
        World storm = test.world();
        storm.setStorm(true);
        // Three spared cases: leather armor in daylight, night time, and a storm.
        List<SkeletonHorse> spared = List.of(armored, spawn(night, SkeletonHorse.class, 0, 64, 0), spawn(storm, SkeletonHorse.class, 0, 64, 0));

        World sunny = test.world();
        SkeletonHorse burning = spawn(sunny, SkeletonHorse.class, 0, 64, 0);
        Player player = spawn(sunny, Player.class, 3, 64, 0);

        test.tick(40);
        spared.forEach(skeletonHorse -> assertEquals(0, skeletonHorse.getFireTicks()));
        assertTrue(burning.getFireTicks() > 0);
        // A burning skeleton horse 3 blocks from a player takes no target and the player keeps 20
        // health.
        assertNull(burning.getTarget());
        assertEquals(20.0, player.getHealth());

        // Once night falls in that world, the same horse picks the player within two ticks.
        sunny.setTime(13000);
        test.tick(2);
        assertSame(player, burning.getTarget());

        // With daylight burning disabled, a horse in a new daylit world stays at 0 fire ticks.
        test.configure("mobs.skeleton-horse.burn-in-daylight", false);
        SkeletonHorse allowed = spawn(test.world(), SkeletonHorse.class, 0, 64, 0);
        test.tick(4);
        assertEquals(0, allowed.getFireTicks());
    }

    @Test
    void peacefulWorldsRemoveUndeadHorsesOrStopThem() throws Exception
    {
        World peaceful = test.world();
        peaceful.setDifficulty(Difficulty.PEACEFUL);
        ZombieHorse zombieHorse = spawn(peaceful, ZombieHorse.class, 0, 64, 0);
        SkeletonHorse skeletonHorse = spawn(peaceful, SkeletonHorse.class, 5, 64, 0);
        Horse horse = spawn(peaceful, Horse.class, 10, 64, 0);
        // One tick in the peaceful world removes both undead horses, while the ordinary horse
        // stays and gets no flee goal.
        test.tick(1);
        assertFalse(zombieHorse.isValid());
        assertFalse(skeletonHorse.isValid());
        assertTrue(horse.isValid());
        assertFalse(test.hasGoal(horse, "flee_zombie_horse"));

        // With removal off, undead horses must stay valid but stop acting.
        test.configure("general.remove-mobs-on-peaceful", false);
        ZombieHorse hunter = spawn(test.world, ZombieHorse.class, 0, 64, 0);
        spawn(test.world, Player.class, 20, 64, 0);
        test.tick(5);
        // Peaceful is set on the running world after 5 ticks, and the newcomer spawns only after
        // that switch.
        test.world.setDifficulty(Difficulty.PEACEFUL);
        SkeletonHorse newcomer = spawn(test.world, SkeletonHorse.class, -5, 64, 0);
        test.tick(20);
        // The position after 20 peaceful ticks is compared with the one 20 ticks later, so the
        // hunter must have halted, not just slowed.
        Location stopped = hunter.getLocation();
        test.tick(20);

        assertTrue(hunter.isValid());
        assertNull(hunter.getTarget());
        assertAt(stopped.getX(), stopped.getZ(), hunter.getLocation());
        assertTrue(newcomer.isValid());
        // A skeleton horse spawned under peaceful gets neither the attack goal nor the sunlight
        // goal.
        assertFalse(test.hasGoal(newcomer, "attack_targets"));
        assertFalse(test.hasGoal(newcomer, "escape_sunlight"));
    }

    @Test
    void controllerStopsGrazingSinksAndRefillsAir() throws Exception
    {
        // Sinking is on for zombie horses and disabling the grazing animation is off for skeleton
        // horses, so only the zombie horse should stop grazing.
        test.configure("mobs.zombie-horse.sink-in-water", true, "mobs.skeleton-horse.disable-grass-eating-animation", false);
        test.world.getBlockAt(0, 64, 0).setType(Material.WATER);
        test.world.getBlockAt(10, 64, 0).setType(Material.WATER);
        ZombieHorse zombieHorse = spawn(test.world, ZombieHorse.class, 0.5, 64, 0.5);
        SkeletonHorse skeletonHorse = spawn(test.world, SkeletonHorse.class, 10.5, 64, 0.5);
        zombieHorse.setEatingGrass(true);
        // Air starts at 10 so that a refill to 300 is visible after one tick.
        zombieHorse.setRemainingAir(10);
        skeletonHorse.setEatingGrass(true);

        test.tick(1);

        assertFalse(zombieHorse.isEatingGrass());
        // A downward speed of at least 0.12 after one tick shows the zombie horse is pushed to
        // sink.
        assertTrue(zombieHorse.getVelocity().getY() <= -0.12);
        assertEquals(300, zombieHorse.getRemainingAir());
        assertTrue(skeletonHorse.isEatingGrass());
        // The skeleton horse also stands in water, yet it keeps grazing and has zero vertical
        // speed.
        assertEquals(0.0, skeletonHorse.getVelocity().getY());
    }
}
