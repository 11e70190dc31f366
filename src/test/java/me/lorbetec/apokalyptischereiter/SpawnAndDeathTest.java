/*
 * Tests how undead horses enter the world and what happens when horses die: natural nether spawns
 * replaced by ridden undead horses, infection of horses killed by a zombie horse, randomly
 * generated marked armor, and saddle and armor drops. A second listener, OtherPlugin, is
 * registered for every test; it equips or cancels spawns in chosen worlds and records each death's
 * drops after all other handlers have run. Random rules are checked by repeating a spawn or kill
 * hundreds of times and bounding the count with assertBetween.
 */
package me.lorbetec.apokalyptischereiter;

import static me.lorbetec.apokalyptischereiter.TestServer.assertBetween;
import static me.lorbetec.apokalyptischereiter.TestServer.spawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Difficulty;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Donkey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Horse;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mule;
import org.bukkit.entity.PigZombie;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.SkeletonHorse;
import org.bukkit.entity.WitherSkeleton;
import org.bukkit.entity.ZombieHorse;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpawnAndDeathTest
{
    /**
     * EnumSet.range takes every constant declared from leather to netherite horse armor, so it
     * depends on the Material declaration order.
     */
    private static final Set<Material> HORSE_ARMOR = EnumSet.range(Material.LEATHER_HORSE_ARMOR, Material.NETHERITE_HORSE_ARMOR);
    /**
     * Enchantments allowed on generated armor, taken as the declaration-order range from
     * PROTECTION to THORNS.
     */
    private static final Set<Enchantment> ARMOR_ENCHANTMENTS = EnumSet.range(Enchantment.PROTECTION, Enchantment.THORNS);

    /** Another plugin's handlers: they equip or cancel spawns in chosen worlds and collect drops. */
    public static final class OtherPlugin implements Listener
    {
        /**
         * Spawns in this world get iron horse armor from this listener; while null it matches no
         * spawn.
         */
        private World equipIn;
        /**
         * Spawns in this world are cancelled; the OR in onSpawn keeps any cancellation an earlier
         * handler made.
         */
        private World cancelIn;
        /**
         * Filled at MONITOR priority, so it holds the drops after every other handler's changes;
         * kill clears it before each death.
         */
        private final List<ItemStack> drops = new ArrayList<>();

        @EventHandler(priority = EventPriority.HIGH)
        public void onSpawn(@NotNull CreatureSpawnEvent event)
        {
            if (event.getLocation().getWorld() == equipIn)
            {
                event.getEntity().getEquipment().setItem(EquipmentSlot.BODY, new ItemStack(Material.IRON_HORSE_ARMOR, 1), true);
            }

            event.setCancelled(event.isCancelled() || event.getLocation().getWorld() == cancelIn);
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onDeath(@NotNull EntityDeathEvent event)
        {
            drops.addAll(event.getDrops());
        }
    }

    @TempDir
    File dataFolder;

    private TestServer test;
    /**
     * Created with each test instance and registered in start, so its world fields begin null in
     * every test.
     */
    private final OtherPlugin other = new OtherPlugin();

    @BeforeEach
    void start() throws Exception
    {
        test = new TestServer(dataFolder);
        // From here on, every spawn and death in any world also passes through the other listener.
        test.server.getPluginManager().registerEvents(other, test.plugin);
    }

    @NotNull
    private World nether(@NotNull Biome biome)
    {
        return test.world(World.Environment.NETHER, biome);
    }

    @NotNull
    private static <T extends LivingEntity> T spawnNaturally(@NotNull World world, @NotNull Class<T> type)
    {
        // NATURAL is the spawn reason the nether replacement reacts to; the JOCKEY spawn below
        // shows another reason is left alone.
        return world.spawn(new Location(world, 0, 64, 0), type, SpawnReason.NATURAL);
    }

    @NotNull
    private static <T extends Entity> List<T> all(@NotNull World world, @NotNull Class<T> type)
    {
        // Keeps the world's entity order, which the index lookups below rely on to find the newest
        // horse.
        return world.getEntities().stream().filter(type::isInstance).map(type::cast).toList();
    }

    @Test
    void netherWastesPiglinsBecomeHuntingZombieHorsesWithRiders() throws Exception
    {
        // Both chances at 1.0 make replacement and rider certain.
        test.configure("mobs.zombie-horse.nether-wastes-spawn-chance", 1.0, "mobs.zombie-horse.nether-wastes-rider-chance", 1.0);
        World wastes = nether(Biome.NETHER_WASTES);
        // The natural piglin is invalid because a zombie horse took its place, carrying a valid
        // piglin rider.
        assertFalse(spawnNaturally(wastes, PigZombie.class).isValid());
        ZombieHorse zombieHorse = all(wastes, ZombieHorse.class).get(0);
        assertTrue(test.hasGoal(zombieHorse, "attack_targets"));
        assertTrue(zombieHorse.getPassengers().get(0) instanceof PigZombie rider && rider.isValid());

        World peaceful = nether(Biome.NETHER_WASTES);
        peaceful.setDifficulty(Difficulty.PEACEFUL);

        // Overworld, soul sand valley and peaceful nether wastes keep the piglin and add no zombie
        // horse.
        for (World world : List.of(test.world, nether(Biome.SOUL_SAND_VALLEY), peaceful))
        {
            assertTrue(spawnNaturally(world, PigZombie.class).isValid());
            assertEquals(List.of(), all(world, ZombieHorse.class));
        }

        // A JOCKEY spawn is left as is; the count of 1 afterwards shows neither it nor the spawn
        // with the setting off added a horse.
        assertTrue(wastes.spawn(new Location(wastes, 0, 64, 0), PigZombie.class, SpawnReason.JOCKEY).isValid());
        test.configure("mobs.zombie-horse.natural-spawn-in-nether-wastes", false);
        assertTrue(spawnNaturally(wastes, PigZombie.class).isValid());
        assertEquals(1, all(wastes, ZombieHorse.class).size());

        // With rider chance 0, the second zombie horse in the list carries nobody.
        test.configure("mobs.zombie-horse.natural-spawn-in-nether-wastes", true, "mobs.zombie-horse.nether-wastes-rider-chance", 0.0);
        spawnNaturally(wastes, PigZombie.class);
        assertEquals(List.of(), all(wastes, ZombieHorse.class).get(1).getPassengers());
    }

    @Test
    void soulSandValleySkeletonsBecomeSkeletonHorsesWithWeightedRiders() throws Exception
    {
        // A skeleton weight of 1 against 0 for wither skeletons makes every rider a plain
        // skeleton.
        test.configure("mobs.skeleton-horse.soul-sand-valley-spawn-chance", 1.0, "mobs.skeleton-horse.soul-sand-valley-rider-chance", 1.0,
                "mobs.skeleton-horse.skeleton-rider-weight", 1, "mobs.skeleton-horse.wither-skeleton-rider-weight", 0);
        World valley = nether(Biome.SOUL_SAND_VALLEY);
        assertFalse(spawnNaturally(valley, Skeleton.class).isValid());
        SkeletonHorse skeletonHorse = all(valley, SkeletonHorse.class).get(0);
        assertTrue(test.hasGoal(skeletonHorse, "escape_sunlight"));
        assertTrue(test.hasGoal(skeletonHorse, "attack_targets"));
        assertEquals(Skeleton.class, skeletonHorse.getPassengers().get(0).getClass());

        // A naturally spawned wither skeleton is not replaced, so the count stays 1.
        assertTrue(spawnNaturally(valley, WitherSkeleton.class).isValid());
        assertEquals(1, all(valley, SkeletonHorse.class).size());

        // Swapping the weights to 0 and 1 gives a wither skeleton rider.
        test.configure("mobs.skeleton-horse.skeleton-rider-weight", 0, "mobs.skeleton-horse.wither-skeleton-rider-weight", 1);
        spawnNaturally(valley, Skeleton.class);
        assertEquals(WitherSkeleton.class, all(valley, SkeletonHorse.class).get(1).getPassengers().get(0).getClass());

        // The third horse spawns with both weights 0 and the fourth with riders disabled; neither
        // gets a rider.
        test.configure("mobs.skeleton-horse.wither-skeleton-rider-weight", 0);
        spawnNaturally(valley, Skeleton.class);
        test.configure("mobs.skeleton-horse.wither-skeleton-rider-weight", 1, "mobs.skeleton-horse.soul-sand-valley-rider-enabled", false);
        spawnNaturally(valley, Skeleton.class);
        assertEquals(List.of(), all(valley, SkeletonHorse.class).get(2).getPassengers());
        assertEquals(List.of(), all(valley, SkeletonHorse.class).get(3).getPassengers());

        // With valley spawns off, the skeleton stays and the horse count remains 4.
        test.configure("mobs.skeleton-horse.soul-sand-valley-spawn-enabled", false);
        assertTrue(spawnNaturally(valley, Skeleton.class).isValid());
        assertEquals(4, all(valley, SkeletonHorse.class).size());
    }

    @Test
    void aZombieHorsesLethalHitInfectsHorsesDonkeysAndMules() throws Exception
    {
        // On hard, each lethal hit below converts, so the counts are exact.
        test.world.setDifficulty(Difficulty.HARD);
        ZombieHorse zombieHorse = spawn(test.world, ZombieHorse.class, 0, 64, 0);
        Horse foal = spawn(test.world, Horse.class, 3, 64, 0);
        foal.setBaby();
        // 20 damage kills the foal; the new zombie horse appears exactly at its spot and is still
        // a baby.
        foal.damage(20.0, zombieHorse);
        assertFalse(foal.isValid());
        ZombieHorse infected = all(test.world, ZombieHorse.class).get(1);
        assertEquals(0.0, infected.getLocation().distanceSquared(new Location(test.world, 3, 64, 0)));
        assertFalse(infected.isAdult());
        assertTrue(test.hasGoal(infected, "attack_targets"));

        spawn(test.world, Donkey.class, 3, 64, 0).damage(20.0, zombieHorse);
        spawn(test.world, Mule.class, 3, 64, 0).damage(20.0, zombieHorse);
        // Donkey and mule convert too: the attacker plus three converts makes 4.
        assertEquals(4, all(test.world, ZombieHorse.class).size());

        Donkey bitten = spawn(test.world, Donkey.class, 3, 64, 0);
        // A 5-point hit leaves 15 health and converts nothing.
        bitten.damage(5.0, zombieHorse);
        assertEquals(15.0, bitten.getHealth());
        SkeletonHorse skeletonHorse = spawn(test.world, SkeletonHorse.class, 3, 64, 0);
        // A skeleton horse killed by a zombie horse is not converted, so the count stays 4.
        skeletonHorse.damage(20.0, zombieHorse);
        assertFalse(skeletonHorse.isValid());
        assertEquals(4, all(test.world, ZombieHorse.class).size());

        World peaceful = test.world();
        peaceful.setDifficulty(Difficulty.PEACEFUL);
        // On peaceful only the attacker remains afterwards, so nothing converted.
        spawn(peaceful, Horse.class, 3, 64, 0).damage(20.0, spawn(peaceful, ZombieHorse.class, 0, 64, 0));
        assertEquals(1, all(peaceful, ZombieHorse.class).size());

        // Of 400 kills, normal must convert 140 to 260 and easy 50 to 150; with infection off,
        // hard converts none of 50.
        assertBetween(140, infections(Difficulty.NORMAL, 400), 260);
        assertBetween(50, infections(Difficulty.EASY, 400), 150);
        test.configure("mobs.zombie-horse.infection-enabled", false);
        assertEquals(0, infections(Difficulty.HARD, 50));
    }

    private int infections(@NotNull Difficulty difficulty, int tries)
    {
        // Each call uses its own world so zombie horses from earlier calls do not enter the count.
        World world = test.world();
        world.setDifficulty(difficulty);
        ZombieHorse zombieHorse = spawn(world, ZombieHorse.class, 0, 64, 0);

        for (int attempt = 0; attempt < tries; attempt++)
        {
            spawn(world, Horse.class, 3, 64, 0).damage(20.0, zombieHorse);
        }

        // Subtracting one removes the attacker, leaving only converted horses.
        return all(world, ZombieHorse.class).size() - 1;
    }

    @Test
    void undeadHorsesSpawnWithMarkedRandomArmor() throws Exception
    {
        // With default settings, 50 to 150 of 400 plain spawns must wear armor.
        int armored = 0;

        for (int attempt = 0; attempt < 400; attempt++)
        {
            // An empty body slot reads as an air item, counted as unarmored.
            armored += bodyArmor(spawn(test.world, ZombieHorse.class, 0, 64, 0)).getType().isAir() ? 0 : 1;
        }

        assertBetween(50, armored, 150);

        test.configure("horse-armor.spawn-chance", 1.0, "horse-armor.enchantment-chance", 1.0);
        // The plugin marks armor it generates with byte 1 under this key in the item's persistent
        // data.
        NamespacedKey mark = new NamespacedKey(test.plugin, "generated_horse_armor");
        Set<Integer> enchantmentCounts = new HashSet<>();

        for (int attempt = 0; attempt < 300; attempt++)
        {
            AbstractHorse horse = spawn(test.world, undeadHorse(attempt), 0, 64, 0);
            ItemStack armor = bodyArmor(horse);
            assertTrue(HORSE_ARMOR.contains(armor.getType()));
            assertEquals((byte) 1, armor.getItemMeta().getPersistentDataContainer().get(mark, PersistentDataType.BYTE));
            // The body slot's drop chance is 0; the armor that does drop in the kill test is a
            // separate stack of the same type.
            assertEquals(0.0f, horse.getEquipment().getDropChance(EquipmentSlot.BODY));
            enchantmentCounts.add(armor.getEnchantments().size());

            for (Map.Entry<Enchantment, Integer> enchantment : armor.getEnchantments().entrySet())
            {
                assertTrue(ARMOR_ENCHANTMENTS.contains(enchantment.getKey()));
                // Each level lies from 1 to the smaller of 4 and the enchantment's own maximum.
                assertTrue(enchantment.getValue() >= 1 && enchantment.getValue() <= Math.min(4, enchantment.getKey().getMaxLevel()));
            }
        }

        // Over 300 spawns the enchantment counts 1, 2 and 3 each occur and no other count does.
        assertEquals(Set.of(1, 2, 3), enchantmentCounts);

        other.equipIn = test.world();
        // Armor put on by the other listener has no item meta, so the plugin neither marks nor
        // replaces it.
        assertFalse(bodyArmor(spawn(other.equipIn, ZombieHorse.class, 0, 64, 0)).hasItemMeta());
        other.cancelIn = test.world();
        World peaceful = test.world();
        peaceful.setDifficulty(Difficulty.PEACEFUL);
        // A cancelled spawn and a peaceful world both leave the body slot empty, as does disabling
        // horse armor below.
        assertTrue(bodyArmor(spawn(other.cancelIn, SkeletonHorse.class, 0, 64, 0)).getType().isAir());
        assertTrue(bodyArmor(spawn(peaceful, SkeletonHorse.class, 0, 64, 0)).getType().isAir());
        test.configure("horse-armor.enabled", false);
        assertTrue(bodyArmor(spawn(test.world, ZombieHorse.class, 0, 64, 0)).getType().isAir());
    }

    @NotNull
    private static Class<? extends AbstractHorse> undeadHorse(int attempt)
    {
        // Even attempts give zombie horses and odd ones skeleton horses, so both kinds share each
        // loop.
        return attempt % 2 == 0 ? ZombieHorse.class : SkeletonHorse.class;
    }

    @NotNull
    private static ItemStack bodyArmor(@NotNull LivingEntity entity)
    {
        return entity.getEquipment().getItem(EquipmentSlot.BODY);
    }

    @Test
    void dyingUndeadHorsesDropSaddlesAndTheirArmorByDifficultyAndLooting() throws Exception
    {
        // Every horse spawns armored, so each kill can drop a piece.
        test.configure("horse-armor.spawn-chance", 1.0);
        ItemStack bare = new ItemStack(Material.AIR, 1);
        // A plain air item as weapon carries no looting.
        int[] normal = kill(test.world, Difficulty.NORMAL, 400, bare);
        int[] hard = kill(test.world, Difficulty.HARD, 400, bare);
        int[] easy = kill(test.world, Difficulty.EASY, 200, bare);
        int[] peaceful = kill(test.world, Difficulty.PEACEFUL, 200, bare);
        int[] looting = kill(test.world, Difficulty.NORMAL, 1000, looting(10));
        int[] overLooting = kill(test.world, Difficulty.NORMAL, 1000, looting(30));

        // Of 400 kills, normal drops 55 to 145 armor pieces and hard 140 to 260; easy and peaceful
        // drop none.
        assertBetween(55, normal[1], 145);
        assertBetween(140, hard[1], 260);
        assertEquals(0, easy[1] + peaceful[1]);
        // Looting 10 and looting 30 fall in the same 370 to 530 band per 1000 kills, so the extra
        // levels raise the rate no further.
        assertBetween(370, looting[1], 530);
        assertBetween(370, overLooting[1], 530);
        // Saddles are counted across all 3400 kills together and must total 70 to 190.
        assertBetween(70, normal[0] + hard[0] + easy[0] + peaceful[0] + looting[0] + overLooting[0], 190);

        other.equipIn = test.world();
        // The other listener's unmarked armor does not drop in 100 kills, even on hard with
        // looting.
        assertEquals(0, kill(other.equipIn, Difficulty.HARD, 100, looting(10))[1]);
    }

    @NotNull
    private static ItemStack looting(int level)
    {
        // addUnsafeEnchantment puts looting at any level on stone, which could not hold it
        // otherwise.
        ItemStack weapon = new ItemStack(Material.STONE, 1);
        weapon.addUnsafeEnchantment(Enchantment.LOOTING, level);
        return weapon;
    }

    /**
     * Kills undead horses by a player's hand at this difficulty; gives the saddles and armor pieces dropped.
     */
    @NotNull
    private int[] kill(@NotNull World world, @NotNull Difficulty difficulty, int tries, @NotNull ItemStack weapon)
    {
        Player killer = spawn(world, Player.class, 0, 64, 0);
        killer.getInventory().setItemInMainHand(weapon);
        int[] drops = new int[2];

        for (int attempt = 0; attempt < tries; attempt++)
        {
            // Each horse spawns on normal so its armor is generated, since peaceful would leave it
            // bare; only then is the tested difficulty set for the death.
            world.setDifficulty(Difficulty.NORMAL);
            AbstractHorse horse = spawn(world, undeadHorse(attempt), 2, 64, 0);
            world.setDifficulty(difficulty);
            other.drops.clear();
            // 100 damage from the player kills the horse and credits the player as killer, which
            // the next line confirms.
            horse.damage(100.0, killer);
            assertSame(killer, horse.getKiller());

            for (ItemStack drop : other.drops)
            {
                // Saddles go to slot 0; anything else counts as armor and must be a distinct stack
                // of the worn armor's type.
                if (drop.getType() == Material.SADDLE)
                {
                    drops[0]++;
                    continue;
                }

                drops[1]++;
                assertNotSame(bodyArmor(horse), drop);
                assertEquals(bodyArmor(horse).getType(), drop.getType());
            }
        }

        return drops;
    }
}
