/*
 * Makes zombie horses and skeleton horses hostile, makes horses, donkeys and mules flee from
 * zombie horses, and adds nether spawns, infection, horse armor and extra drops for the undead
 * horses. A task every 20 ticks walks all loaded entities and attaches Paper mob goals (attack,
 * flee, sunlight escape) found by plugin-owned goal keys, so each goal is added at most once per
 * mob. A second task every 2 ticks handles grass eating, water sinking, air and daylight burning.
 * Event handlers replace some natural nether spawns, turn horses killed by zombie horses into
 * zombie horses, equip armor on spawn and add drops on death. Config is read at each use, so a
 * reload applies at once; the shared state is the attack cooldown map and the set of horses set on
 * fire by this plugin.
 */
package me.lorbetec.apokalyptischereiter;

import com.destroystokyo.paper.entity.ai.Goal;
import com.destroystokyo.paper.entity.ai.GoalKey;
import com.destroystokyo.paper.entity.ai.GoalType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Donkey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Horse;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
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
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

public final class ApokalyptischeReiter extends JavaPlugin implements Listener
{
    /**
     * Goal keys let hasGoal detect an already attached goal and let onDisable strip these goals by
     * key; each goal class returns one of them from getKey.
     */
    private GoalKey<Mob> hostileGoalKey;
    private GoalKey<Mob> fleeGoalKey;
    private GoalKey<Mob> sunlightEscapeGoalKey;

    /**
     * Marks horse armor created by createRandomHorseArmor in its persistent data; the death
     * handler drops only armor that carries this mark.
     */
    private NamespacedKey generatedHorseArmorKey;

    /**
     * Maps a mob's UUID to the wall-clock millisecond at which it may attack next; written by
     * tryAttack and emptied only in onDisable.
     */
    private final Map<UUID, Long> attackCooldowns = new HashMap<>();
    /**
     * UUIDs of skeleton horses whose fire was set by the daylight rule, so extinguishPluginSunFire
     * puts out only that fire and leaves fire from other sources burning.
     */
    private final Set<UUID> sunlightBurningSkeletonHorses = new HashSet<>();

    @Override
    public void onEnable()
    {
        // Writes the bundled config to the data folder when none exists yet, so the getConfig
        // lookups below find the file.
        saveDefaultConfig();

        // The keys must exist before the scanner task starts, because every goal's getKey returns
        // one of these fields and hasGoal compares against them.
        hostileGoalKey = GoalKey.of(Mob.class, new NamespacedKey(this, "attack_targets"));
        fleeGoalKey = GoalKey.of(Mob.class, new NamespacedKey(this, "flee_zombie_horse"));
        sunlightEscapeGoalKey = GoalKey.of(Mob.class, new NamespacedKey(this, "escape_sunlight"));
        generatedHorseArmorKey = new NamespacedKey(this, "generated_horse_armor");

        getServer().getPluginManager().registerEvents(this, this);

        // requireNonNull throws if the command is not declared in plugin.yml, which makes enabling
        // fail instead of failing later on a null executor.
        Objects.requireNonNull(getCommand("apokalyptischereiter")).setExecutor(this);
        Objects.requireNonNull(getCommand("apokalyptischereiter")).setTabCompleter(this);

        // Started after the keys and listeners are set up; both tasks read the keys and config on
        // every run.
        startGoalScanner();
        startHorseController();

        getServer().getConsoleSender().sendMessage(Component.text("[", NamedTextColor.WHITE).append(Component.text("ApokalyptischeReiter", NamedTextColor.DARK_BLUE)).append(Component.text("] ", NamedTextColor.WHITE)).append(Component.text("Plugin has been enabled.", NamedTextColor.GREEN)));
    }

    @Override
    public void onDisable()
    {
        // The goals are inner classes of this plugin instance, so they are removed by key from
        // every loaded mob before the plugin goes away.
        for (World world : getServer().getWorlds())
        {
            for (Entity entity : world.getEntities())
            {
                if (entity instanceof Mob mob)
                {
                    getServer().getMobGoals().removeGoal(mob, hostileGoalKey);
                    getServer().getMobGoals().removeGoal(mob, fleeGoalKey);
                    getServer().getMobGoals().removeGoal(mob, sunlightEscapeGoalKey);
                }
            }
        }

        // Clearing the sun-fire set means horses still burning from the daylight rule are no
        // longer recognised as plugin-lit after a restart of the plugin.
        attackCooldowns.clear();
        sunlightBurningSkeletonHorses.clear();
    }

    @NotNull
    private Component prefix()
    {
        return Component.text("[", NamedTextColor.WHITE)
                        .append(Component.text("ApokalyptischeReiter", NamedTextColor.DARK_BLUE))
                        .append(Component.text("] ", NamedTextColor.WHITE));
    }

    private void sendMessage(@NotNull CommandSender sender, @NotNull Component message)
    {
        sender.sendMessage(prefix().append(message));
    }

    @Override
    public boolean onCommand(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String label,
            @NotNull String[] args
    )
    {
        // Only a single argument equal to reload, in any case, is accepted; no arguments or extra
        // arguments fall through to the usage reply.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload"))
        {
            // The permission is checked only for reload, because that is the only action this
            // command performs.
            if (!sender.hasPermission("apokalyptischereiter.admin"))
            {
                sendMessage(sender, Component.text("You do not have permission to use this command.", NamedTextColor.RED));
                return true;
            }

            // Rereads config.yml; since settings are fetched from getConfig at each use, the new
            // values take effect on the next task run or goal tick.
            reloadConfig();

            sendMessage(sender, Component.text("Configuration reloaded successfully.", NamedTextColor.GREEN));
            return true;
        }

        sendMessage(sender, Component.text("Usage: /apokalyptischereiter reload", NamedTextColor.YELLOW));
        // Every branch returns true, so Bukkit never prints the usage text from plugin.yml in
        // addition to this reply.
        return true;
    }

    @Override
    @NotNull
    public List<String> onTabComplete(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String alias,
            @NotNull String[] args
    )
    {
        if (args.length == 1)
        {
            // The typed text is lowercased so, for example, RE becomes re and still matches as a
            // prefix of reload; an empty first argument matches too.
            String typed = args[0].toLowerCase(Locale.ROOT);
            List<String> completions = new ArrayList<>();

            if ("reload".startsWith(typed))
            {
                completions.add("reload");
            }

            return completions;
        }

        // No completions are offered beyond the first argument.
        return List.of();
    }

    private void startGoalScanner()
    {
        // Runs one tick after enabling and then every 20 ticks, so mobs from newly loaded chunks
        // or spawned by other code gain their goals within about a second.
        new BukkitRunnable()
            {
                @Override
                public void run()
                {
                    for (World world : getServer().getWorlds())
                    {
                        // Peaceful worlds get no new goals; their undead horses are removed or
                        // calmed instead, depending on config.
                        if (world.getDifficulty() == Difficulty.PEACEFUL)
                        {
                            handlePeacefulWorld(world);
                            continue;
                        }

                        for (Entity entity : world.getEntities())
                        {
                            // Each branch ends with continue, so an entity receives at most one
                            // set of goals per pass.
                            if (entity instanceof ZombieHorse zombieHorse)
                            {
                                addAttackGoalIfNeeded(zombieHorse);
                                continue;
                            }

                            if (entity instanceof SkeletonHorse skeletonHorse)
                            {
                                // The sunlight goal is attached before the attack goal and with
                                // priority 0 against the attack goal's 1, so escaping sunlight
                                // wins over attacking.
                                addSunlightGoalIfNeeded(skeletonHorse);
                                addAttackGoalIfNeeded(skeletonHorse);
                                continue;
                            }

                            if (entity instanceof Horse horse)
                            {
                                addFleeGoalIfNeeded(horse);
                                continue;
                            }

                            if (entity instanceof Donkey donkey)
                            {
                                addFleeGoalIfNeeded(donkey);
                                continue;
                            }

                            if (entity instanceof Mule mule)
                            {
                                addFleeGoalIfNeeded(mule);
                            }
                        }
                    }
                }
            }.runTaskTimer(this, 1L, 20L);
    }

    private void handlePeacefulWorld(@NotNull World world)
    {
        // Defaults to true, so unless config says otherwise zombie and skeleton horses in peaceful
        // worlds are deleted every scan.
        boolean remove = getConfig().getBoolean("general.remove-mobs-on-peaceful", true);

        // Iterates over a copy because entity.remove() runs inside the loop.
        for (Entity entity : new ArrayList<>(world.getEntities()))
        {
            if (!(entity instanceof ZombieHorse) && !(entity instanceof SkeletonHorse))
            {
                continue;
            }

            if (remove)
            {
                entity.remove();
                continue;
            }

            // Both accepted types are mobs, so the cast holds; clearing target and path each scan
            // stops a chase begun before the difficulty was changed.
            Mob mob = (Mob) entity;
            mob.setTarget(null);
            mob.getPathfinder().stopPathfinding();
        }
    }

    private void startHorseController()
    {
        // Runs every 2 ticks, more often than the goal scanner, because fire, sinking and air need
        // frequent correction to look continuous.
        new BukkitRunnable()
            {
                @Override
                public void run()
                {
                    // The two animation flags are read once per run rather than once per entity.
                    boolean disableZombieHorseAnimation =
                            getConfig().getBoolean("mobs.zombie-horse.disable-grass-eating-animation", true);

                    boolean disableSkeletonHorseAnimation =
                            getConfig().getBoolean("mobs.skeleton-horse.disable-grass-eating-animation", true);

                    for (World world : getServer().getWorlds())
                    {
                        if (world.getDifficulty() == Difficulty.PEACEFUL)
                        {
                            continue;
                        }

                        for (Entity entity : world.getEntities())
                        {
                            if (entity instanceof ZombieHorse zombieHorse)
                            {
                                if (disableZombieHorseAnimation && zombieHorse.isEatingGrass())
                                {
                                    zombieHorse.setEatingGrass(false);
                                }

                                handleWaterSinking(zombieHorse, "mobs.zombie-horse.sink-in-water");

                                // Refilling air on each run keeps a zombie horse held underwater
                                // by sinking from drowning.
                                if (zombieHorse.isInWater())
                                {
                                    zombieHorse.setRemainingAir(zombieHorse.getMaximumAir());
                                }

                                continue;
                            }

                            if (entity instanceof SkeletonHorse skeletonHorse)
                            {
                                if (disableSkeletonHorseAnimation && skeletonHorse.isEatingGrass())
                                {
                                    skeletonHorse.setEatingGrass(false);
                                }

                                handleWaterSinking(skeletonHorse, "mobs.skeleton-horse.sink-in-water");
                                // Sinking runs before the sunlight check; isDirectSunlight returns
                                // false for a horse in water, so a submerged skeleton horse has
                                // its plugin fire put out.
                                handleSkeletonHorseSunlight(skeletonHorse);
                            }
                        }
                    }
                }
            }.runTaskTimer(this, 1L, 2L);
    }

    private void handleWaterSinking(@NotNull AbstractHorse horse, @NotNull String configPath)
    {
        // Sinking is off unless the given config key is true.
        if (!getConfig().getBoolean(configPath, false))
        {
            return;
        }

        if (!horse.isInWater())
        {
            return;
        }

        Vector velocity = horse.getVelocity().clone();

        // Only pushes the horse down when it is rising or sinking slower than 0.12 blocks per
        // tick: a Y of 0.05 becomes -0.12, while -0.3 is left as it is so faster falls are not
        // slowed.
        if (velocity.getY() > -0.12)
        {
            velocity.setY(-0.12);
            horse.setVelocity(velocity);
        }
    }

    private void handleSkeletonHorseSunlight(@NotNull SkeletonHorse skeletonHorse)
    {
        // With burning disabled in config, only fire set by this plugin is put out; fire from lava
        // or weapons keeps burning.
        if (!getConfig().getBoolean("mobs.skeleton-horse.burn-in-daylight", true))
        {
            extinguishPluginSunFire(skeletonHorse);
            return;
        }

        // Any item in the body slot shields the horse from the sun, like a helmet on an undead
        // mob.
        if (hasSkeletonHorseArmor(skeletonHorse))
        {
            extinguishPluginSunFire(skeletonHorse);
            return;
        }

        if (isDirectSunlight(skeletonHorse))
        {
            // Keeps at least 40 ticks of fire; because this runs every 2 ticks the fire never runs
            // out while in sunlight, and Math.max keeps a longer fire from another source.
            skeletonHorse.setFireTicks(Math.max(skeletonHorse.getFireTicks(), 40));
            sunlightBurningSkeletonHorses.add(skeletonHorse.getUniqueId());
        }
        else
        {
            extinguishPluginSunFire(skeletonHorse);
        }

        // Checks the fire after the update, so a horse burning from any source is stopped from
        // rearing.
        if (skeletonHorse.getFireTicks() > 0)
        {
            skeletonHorse.setRearing(false);
        }
    }

    private void extinguishPluginSunFire(@NotNull SkeletonHorse skeletonHorse)
    {
        // Set.remove returns false when the horse was not lit by this plugin, which leaves fire
        // from other sources alone; a second call after extinguishing also returns early.
        if (!sunlightBurningSkeletonHorses.remove(skeletonHorse.getUniqueId()))
        {
            return;
        }

        // Zeroing the fire ticks happens only once per plugin-lit burn, because the UUID was just
        // removed from the set.
        skeletonHorse.setFireTicks(0);
    }

    private boolean hasSkeletonHorseArmor(@NotNull SkeletonHorse skeletonHorse)
    {
        // No equipment means no armor, so the horse is treated as exposed.
        EntityEquipment equipment = skeletonHorse.getEquipment();

        if (equipment == null)
        {
            return false;
        }

        ItemStack armor;

        try
        {
            // getItem throws IllegalArgumentException when the entity cannot use the body slot;
            // that case is treated as having no armor.
            armor = equipment.getItem(EquipmentSlot.BODY);
        }
        catch (IllegalArgumentException exception)
        {
            return false;
        }

        // Any non-air item counts as protection, not only armor generated by this plugin.
        return !armor.getType().isAir();
    }

    private boolean isDirectSunlight(@NotNull SkeletonHorse skeletonHorse)
    {
        World world = skeletonHorse.getWorld();

        // Night, rain, thunder or water each rule out burning before the light check, which is the
        // only one that reads a block.
        if (!world.isDayTime())
        {
            return false;
        }

        if (world.hasStorm() || world.isThundering())
        {
            return false;
        }

        if (skeletonHorse.isInWater())
        {
            return false;
        }

        // Sky light of 15 at the eye block means open sky; any block overhead that lowers sky
        // light counts as shade, since the time of day was already checked above.
        Block block = skeletonHorse.getEyeLocation().getBlock();
        return block.getLightFromSky() >= 15;
    }

    /**
     * Repeats the conditions that handleSkeletonHorseSunlight uses for burning, so the escape goal
     * runs and the attack goal yields exactly when the horse would catch fire.
     */
    private boolean needsSunlightShelter(@NotNull SkeletonHorse skeletonHorse)
    {
        if (!getConfig().getBoolean("mobs.skeleton-horse.burn-in-daylight", true))
        {
            return false;
        }

        if (hasSkeletonHorseArmor(skeletonHorse))
        {
            return false;
        }

        return isDirectSunlight(skeletonHorse);
    }

    private void addSunlightGoalIfNeeded(@NotNull SkeletonHorse skeletonHorse)
    {
        // Checking by key makes repeated calls from the scanner and the spawn handler add the goal
        // only once.
        if (getServer().getMobGoals().hasGoal(skeletonHorse, sunlightEscapeGoalKey))
        {
            return;
        }

        // Priority 0 ranks this goal above the attack goal at priority 1.
        getServer().getMobGoals().addGoal(skeletonHorse, 0, new EscapeSunlightGoal(skeletonHorse));
    }

    private void addAttackGoalIfNeeded(@NotNull Mob mob)
    {
        if (getServer().getMobGoals().hasGoal(mob, hostileGoalKey))
        {
            return;
        }

        // Priority 1 keeps attacking below the sunlight escape goal, which uses priority 0.
        getServer().getMobGoals().addGoal(mob, 1, new AttackTargetGoal(mob));
    }

    private void addFleeGoalIfNeeded(@NotNull Mob mob)
    {
        if (getServer().getMobGoals().hasGoal(mob, fleeGoalKey))
        {
            return;
        }

        // Used for horses, donkeys and mules; priority 0 ranks fleeing ahead of lower priority
        // goals on those mobs.
        getServer().getMobGoals().addGoal(mob, 0, new FleeZombieHorseGoal(mob));
    }

    /**
     * Drives a skeleton horse toward shade or water while the daylight rule applies. The shelter
     * found on activation is kept and reused, and searched again only when it stops qualifying;
     * paths are renewed every path-refresh-ticks goal ticks.
     */
    private final class EscapeSunlightGoal implements Goal<Mob>
    {
        private final SkeletonHorse skeletonHorse;
        private Location shelter;
        private int pathRefreshCounter;

        private EscapeSunlightGoal(@NotNull SkeletonHorse skeletonHorse)
        {
            this.skeletonHorse = skeletonHorse;
        }

        @Override
        public boolean shouldActivate()
        {
            if (skeletonHorse.getWorld().getDifficulty() == Difficulty.PEACEFUL)
            {
                return false;
            }

            if (!skeletonHorse.isValid() || skeletonHorse.isDead() || !skeletonHorse.hasAI())
            {
                return false;
            }

            if (!needsSunlightShelter(skeletonHorse))
            {
                return false;
            }

            // The search runs on activation; when no shade or water lies within the radius the
            // goal does not start and the horse keeps burning where it is.
            shelter = findShelterOrWater(skeletonHorse);
            return shelter != null;
        }

        @Override
        public boolean shouldStayActive()
        {
            if (!skeletonHorse.isValid() || skeletonHorse.isDead())
            {
                return false;
            }

            // Armor put on during the escape ends the goal at once.
            if (hasSkeletonHorseArmor(skeletonHorse))
            {
                return false;
            }

            return needsSunlightShelter(skeletonHorse);
        }

        @Override
        public void start()
        {
            // Dropping the target and rearing on start stops an attack goal's chase from fighting
            // the escape path.
            skeletonHorse.setTarget(null);
            skeletonHorse.setRearing(false);

            pathRefreshCounter = 0;
            moveToShelter();
        }

        @Override
        public void tick()
        {
            // The target is cleared on each tick so nothing re-targets the horse while it seeks
            // cover.
            skeletonHorse.setTarget(null);

            if (skeletonHorse.getFireTicks() > 0)
            {
                skeletonHorse.setRearing(false);
            }

            pathRefreshCounter++;

            // Math.max turns 0 or a negative setting into 1, meaning a new path every tick; with 5
            // the counter returns on 1 to 4 and re-paths on 5.
            int refreshTicks = Math.max(1, getConfig().getInt("general.path-refresh-ticks", 5));

            if (pathRefreshCounter < refreshTicks)
            {
                return;
            }

            pathRefreshCounter = 0;

            // A new search runs only when there is no shelter or the stored spot no longer
            // qualifies, for example after a block was placed in it.
            if (shelter == null || !isValidShelterLocation(shelter))
            {
                shelter = findShelterOrWater(skeletonHorse);
            }

            moveToShelter();
        }

        private void moveToShelter()
        {
            if (shelter == null)
            {
                // Without a shelter the current path is dropped, so the horse stands still rather
                // than following an old one.
                skeletonHorse.getPathfinder().stopPathfinding();
                return;
            }

            MobSettings settings = getSettings(skeletonHorse);
            // Falls back to speed 1.3 when the skeleton-horse config section is missing.
            double speed = settings == null ? 1.3 : settings.movementSpeedMultiplier();
            skeletonHorse.getPathfinder().moveTo(shelter, speed);
        }

        @Override
        public void stop()
        {
            // Clearing the shelter here forces a fresh search the next time the goal activates.
            skeletonHorse.getPathfinder().stopPathfinding();
            shelter = null;
            pathRefreshCounter = 0;
        }

        @Override
        @NotNull
        public EnumSet<GoalType> getTypes()
        {
            // Claiming MOVE, LOOK and TARGET blocks lower priority goals that need any of these
            // while the horse is escaping.
            return EnumSet.of(GoalType.MOVE, GoalType.LOOK, GoalType.TARGET);
        }

        @Override
        @NotNull
        public GoalKey<Mob> getKey()
        {
            return sunlightEscapeGoalKey;
        }
    }

    /**
     * Scans a horizontal disc of the configured radius and nine layers from 4 below to 4 above the
     * horse; with radius 12, offset (8,8) gives 128 and is kept, while (9,9) gives 162 and is
     * skipped. Returns the nearer of the best shaded standing spot and the best water block, or
     * null when neither exists.
     */
    private Location findShelterOrWater(@NotNull SkeletonHorse skeletonHorse)
    {
        // Math.max keeps the radius at 1 or more, so a zero or negative setting still checks the
        // blocks next to the horse.
        int radius = Math.max(1, getConfig().getInt("mobs.skeleton-horse.shade-search-radius", 12));
        Location origin = skeletonHorse.getLocation();
        World world = skeletonHorse.getWorld();

        Location bestWater = null;
        Location bestShade = null;

        double bestWaterDistance = Double.MAX_VALUE;
        double bestShadeDistance = Double.MAX_VALUE;

        int originX = origin.getBlockX();
        int originY = origin.getBlockY();
        int originZ = origin.getBlockZ();

        for (int x = -radius; x <= radius; x++)
        {
            for (int z = -radius; z <= radius; z++)
            {
                if (x * x + z * z > radius * radius)
                {
                    continue;
                }

                for (int y = -4; y <= 4; y++)
                {
                    Block feet = world.getBlockAt(originX + x, originY + y, originZ + z);
                    Block head = feet.getRelative(0, 1, 0);

                    boolean water = feet.getType() == Material.WATER;
                    // A standing spot needs room for feet and head; water is accepted at the feet
                    // without that test.
                    boolean passable = feet.isPassable() && head.isPassable();

                    if (!water && !passable)
                    {
                        continue;
                    }

                    if (!water)
                    {
                        Block below = feet.getRelative(0, -1, 0);

                        // Dry spots need a solid floor that is not passable, which rules out
                        // standing over air, fluids or plants.
                        if (below.isPassable() || !below.getType().isSolid())
                        {
                            continue;
                        }
                    }

                    // Adds 0.5 on X and Z to aim at the block's center, and distances are compared
                    // squared since only their order matters.
                    Location candidate = feet.getLocation().add(0.5, 0.0, 0.5);
                    double distance = candidate.distanceSquared(origin);

                    if (water)
                    {
                        if (distance < bestWaterDistance)
                        {
                            bestWater = candidate;
                            bestWaterDistance = distance;
                        }

                        continue;
                    }

                    // Shade is judged at the head block, one above the feet; spots that are dry
                    // but open to the sky are never chosen.
                    boolean shaded = head.getLightFromSky() < 15;

                    if (shaded && distance < bestShadeDistance)
                    {
                        bestShade = candidate;
                        bestShadeDistance = distance;
                    }
                }
            }
        }

        if (bestShade == null)
        {
            return bestWater;
        }

        if (bestWater == null)
        {
            return bestShade;
        }

        // Shade wins ties, so at equal distance the horse heads for shade rather than water.
        return bestShadeDistance <= bestWaterDistance ? bestShade : bestWater;
    }

    /**
     * Rechecks a stored shelter: water counts at once; otherwise the feet and head blocks must be
     * passable and the head must be out of full sky light.
     */
    private boolean isValidShelterLocation(@NotNull Location location)
    {
        Block feet = location.getBlock();
        Block head = feet.getRelative(0, 1, 0);

        if (feet.getType() == Material.WATER)
        {
            return true;
        }

        if (!feet.isPassable() || !head.isPassable())
        {
            return false;
        }

        return head.getLightFromSky() < 15;
    }

    /**
     * Chases and hits a target for a zombie or skeleton horse. Players are preferred over horse
     * prey, and a visible nearer player replaces the current target on any tick.
     */
    private final class AttackTargetGoal implements Goal<Mob>
    {
        private final Mob mob;
        private LivingEntity target;
        private int pathRefreshCounter;

        private AttackTargetGoal(@NotNull Mob mob)
        {
            this.mob = mob;
        }

        @Override
        public boolean shouldActivate()
        {
            if (mob.getWorld().getDifficulty() == Difficulty.PEACEFUL)
            {
                return false;
            }

            // A skeleton horse that needs shelter yields to the sunlight escape goal instead of
            // starting a chase.
            if (mob instanceof SkeletonHorse skeletonHorse && needsSunlightShelter(skeletonHorse))
            {
                return false;
            }

            MobSettings settings = getSettings(mob);

            // A missing config section or enabled set to false keeps the goal idle.
            if (settings == null || !settings.enabled())
            {
                return false;
            }

            if (!mob.isValid() || mob.isDead() || !mob.hasAI())
            {
                return false;
            }

            // The target picked here is kept for start and tick; a null result means the goal does
            // not activate.
            target = findPriorityTarget(mob, settings);
            return target != null;
        }

        @Override
        public boolean shouldStayActive()
        {
            if (mob.getWorld().getDifficulty() == Difficulty.PEACEFUL)
            {
                return false;
            }

            if (mob instanceof SkeletonHorse skeletonHorse && needsSunlightShelter(skeletonHorse))
            {
                return false;
            }

            MobSettings settings = getSettings(mob);

            if (settings == null || !settings.enabled() || target == null)
            {
                return false;
            }

            // Sight is not required to stay active, so a target briefly behind a block is kept,
            // while range, game mode and riding rules still apply.
            if (target instanceof Player player)
            {
                return isValidPlayerTarget(mob, player, settings, false);
            }

            // Horse prey is kept only by zombie horses; any other target type ends the goal.
            if (mob instanceof ZombieHorse && isHorsePrey(target))
            {
                return isValidHorseTarget(mob, target, settings, false);
            }

            return false;
        }

        @Override
        public void start()
        {
            if (target == null)
            {
                return;
            }

            // setAware(true) makes sure the mob's own AI runs, so it actually follows the target.
            mob.setAware(true);
            mob.setTarget(target);
            pathRefreshCounter = 0;
            moveToTarget();
        }

        @Override
        public void tick()
        {
            // Checked again each tick because daylight can begin during a chase; the target is
            // dropped so the escape goal can take over.
            if (mob instanceof SkeletonHorse skeletonHorse && needsSunlightShelter(skeletonHorse))
            {
                mob.setTarget(null);
                mob.getPathfinder().stopPathfinding();
                return;
            }

            MobSettings settings = getSettings(mob);

            if (settings == null)
            {
                return;
            }

            // Each tick looks for the nearest visible player, so a player switches out a horse
            // target or a farther player, and pathing restarts at once.
            Player priorityPlayer = findNearestPlayer(mob, settings, true);

            if (priorityPlayer != null && target != priorityPlayer)
            {
                target = priorityPlayer;
                mob.setTarget(priorityPlayer);
                moveToTarget();
            }

            if (target == null)
            {
                return;
            }

            // The target is set again every tick, since other AI or code may have changed it.
            mob.setTarget(target);

            pathRefreshCounter++;

            int refreshTicks = Math.max(1, getConfig().getInt("general.path-refresh-ticks", 5));

            // Paths are renewed every path-refresh-ticks goal ticks, clamped to at least 1, to
            // follow a moving target without re-pathing each tick.
            if (pathRefreshCounter >= refreshTicks)
            {
                pathRefreshCounter = 0;
                moveToTarget();
            }

            // Tried every tick; the range check and cooldown in tryAttack decide whether damage is
            // dealt.
            tryAttack(mob, target, settings);
        }

        private void moveToTarget()
        {
            if (target == null)
            {
                return;
            }

            MobSettings settings = getSettings(mob);

            if (settings == null)
            {
                return;
            }

            // Pathing to the entity rather than a location lets the path follow the target's
            // movement between refreshes.
            mob.getPathfinder().moveTo(target, settings.movementSpeedMultiplier());
        }

        @Override
        public void stop()
        {
            // Clearing target, path and counter leaves no chase running after the goal ends.
            mob.setTarget(null);
            mob.getPathfinder().stopPathfinding();
            target = null;
            pathRefreshCounter = 0;
        }

        @Override
        @NotNull
        public EnumSet<GoalType> getTypes()
        {
            return EnumSet.of(GoalType.MOVE, GoalType.LOOK, GoalType.TARGET);
        }

        @Override
        @NotNull
        public GoalKey<Mob> getKey()
        {
            return hostileGoalKey;
        }
    }

    /**
     * Makes a horse, donkey or mule run from the nearest zombie horse. Activation needs sight of
     * one within the zombie horse detection range; the goal ends once the threat leaves that
     * range.
     */
    private final class FleeZombieHorseGoal implements Goal<Mob>
    {
        private final Mob mob;
        private ZombieHorse threat;
        private int pathRefreshCounter;

        private FleeZombieHorseGoal(@NotNull Mob mob)
        {
            this.mob = mob;
        }

        @Override
        public boolean shouldActivate()
        {
            if (mob.getWorld().getDifficulty() == Difficulty.PEACEFUL)
            {
                return false;
            }

            if (!getConfig().getBoolean("general.horses-flee-from-zombie-horse", true))
            {
                return false;
            }

            if (!mob.isValid() || mob.isDead() || !mob.hasAI())
            {
                return false;
            }

            // The flee check sees the threat only with line of sight, when that config rule is on.
            threat = findNearestZombieHorse(mob, true);
            return threat != null;
        }

        @Override
        public boolean shouldStayActive()
        {
            if (mob.getWorld().getDifficulty() == Difficulty.PEACEFUL)
            {
                return false;
            }

            if (!getConfig().getBoolean("general.horses-flee-from-zombie-horse", true))
            {
                return false;
            }

            if (threat == null || !threat.isValid() || threat.isDead())
            {
                return false;
            }

            // Range is compared squared: with 40 the goal stays active up to 1600 squared blocks,
            // that is 40 blocks.
            double range = getZombieHorseDetectionRange();

            return mob.getWorld().equals(threat.getWorld())
                    && mob.getLocation().distanceSquared(threat.getLocation()) <= range * range;
        }

        @Override
        public void start()
        {
            pathRefreshCounter = 0;
            flee();
        }

        @Override
        public void tick()
        {
            if (threat == null)
            {
                return;
            }

            pathRefreshCounter++;

            int refreshTicks = Math.max(1, getConfig().getInt("general.path-refresh-ticks", 5));

            if (pathRefreshCounter < refreshTicks)
            {
                return;
            }

            pathRefreshCounter = 0;

            // Picks the nearest zombie horse again without needing sight; when none is in range
            // the old threat is kept, and shouldStayActive then ends the goal.
            ZombieHorse nearestThreat = findNearestZombieHorse(mob, false);

            if (nearestThreat != null)
            {
                threat = nearestThreat;
            }

            flee();
        }

        private void flee()
        {
            if (threat == null)
            {
                return;
            }

            // Points from the threat to the mob with height removed: mob at (0,64,0) and threat at
            // (3,64,4) give (-3,0,-4), length 5, then (-7.2,0,-9.6) after scaling to 12.
            Vector direction = mob.getLocation().toVector().subtract(threat.getLocation().toVector());
            direction.setY(0);

            // When the two stand almost on the same spot, less than 0.1 blocks apart, a fixed +X
            // direction avoids normalizing a zero vector.
            if (direction.lengthSquared() < 0.01)
            {
                direction = new Vector(1, 0, 0);
            }

            direction.normalize().multiply(12);

            Location escapeLocation = mob.getLocation().clone().add(direction);

            // The flee speed of 1.35 is fixed and not read from config.
            mob.getPathfinder().moveTo(escapeLocation, 1.35);
        }

        @Override
        public void stop()
        {
            mob.getPathfinder().stopPathfinding();
            threat = null;
            pathRefreshCounter = 0;
        }

        @Override
        @NotNull
        public EnumSet<GoalType> getTypes()
        {
            // Only MOVE and LOOK are claimed, so target selection can still run while the animal
            // flees.
            return EnumSet.of(GoalType.MOVE, GoalType.LOOK);
        }

        @Override
        @NotNull
        public GoalKey<Mob> getKey()
        {
            return fleeGoalKey;
        }
    }

    /**
     * Players come first for every undead horse; horses, donkeys and mules are a fallback for
     * zombie horses when attack-horses is enabled.
     */
    private LivingEntity findPriorityTarget(@NotNull Mob mob, @NotNull MobSettings settings)
    {
        Player player = findNearestPlayer(mob, settings, true);

        if (player != null)
        {
            return player;
        }

        if (!(mob instanceof ZombieHorse))
        {
            return null;
        }

        if (!getConfig().getBoolean("mobs.zombie-horse.attack-horses", true))
        {
            return null;
        }

        return findNearestHorse(mob, settings, true);
    }

    private Player findNearestPlayer(@NotNull Mob mob, @NotNull MobSettings settings, boolean requireSight)
    {
        Player nearest = null;
        // Starting from the squared detection range means only players strictly nearer than the
        // range can be chosen; with range 40 the bound is 1600.
        double nearestDistanceSquared = settings.detectionRange() * settings.detectionRange();

        // Walks all players in the mob's world; isValidPlayerTarget filters out those out of
        // range.
        for (Player player : mob.getWorld().getPlayers())
        {
            if (!isValidPlayerTarget(mob, player, settings, requireSight))
            {
                continue;
            }

            double distanceSquared = mob.getLocation().distanceSquared(player.getLocation());

            if (distanceSquared < nearestDistanceSquared)
            {
                nearest = player;
                nearestDistanceSquared = distanceSquared;
            }
        }

        return nearest;
    }

    private LivingEntity findNearestHorse(@NotNull Mob mob, @NotNull MobSettings settings, boolean requireSight)
    {
        LivingEntity nearest = null;
        double nearestDistanceSquared = settings.detectionRange() * settings.detectionRange();

        // getNearbyEntities returns a box with half-size equal to the range on each axis; corners
        // outside the sphere are removed by the distance checks.
        for (Entity entity : mob.getNearbyEntities(settings.detectionRange(), settings.detectionRange(), settings.detectionRange()))
        {
            if (!(entity instanceof LivingEntity livingEntity))
            {
                continue;
            }

            if (!isHorsePrey(livingEntity))
            {
                continue;
            }

            if (!isValidHorseTarget(mob, livingEntity, settings, requireSight))
            {
                continue;
            }

            double distanceSquared = mob.getLocation().distanceSquared(livingEntity.getLocation());

            if (distanceSquared < nearestDistanceSquared)
            {
                nearest = livingEntity;
                nearestDistanceSquared = distanceSquared;
            }
        }

        return nearest;
    }

    private boolean isValidPlayerTarget(@NotNull Mob mob, @NotNull Player player, @NotNull MobSettings settings, boolean requireSight)
    {
        // Cheap checks come first; line of sight, the most costly, comes last and only when asked
        // for.
        if (!player.isValid() || player.isDead())
        {
            return false;
        }

        if (mob.getWorld().getDifficulty() == Difficulty.PEACEFUL)
        {
            return false;
        }

        if (!mob.getWorld().equals(player.getWorld()))
        {
            return false;
        }

        // Players in a game mode listed in config are never targeted.
        if (shouldIgnoreGameMode(player.getGameMode()))
        {
            return false;
        }

        // A tamed horse, for example from a skeleton trap, spares the player riding it and its owner.
        if (mob.getPassengers().contains(player)
                || (mob instanceof AbstractHorse horse && player.getUniqueId().equals(horse.getOwnerUniqueId())))
        {
            return false;
        }

        double range = settings.detectionRange();

        if (mob.getLocation().distanceSquared(player.getLocation()) > range * range)
        {
            return false;
        }

        // Sight is tested only when the caller asks for it and require-line-of-sight is on, which
        // is its default.
        if (requireSight && getConfig().getBoolean("general.require-line-of-sight", true) && !mob.hasLineOfSight(player))
        {
            return false;
        }

        return true;
    }

    /**
     * Same checks as for players, without game mode or riding rules, for horses, donkeys and mules
     * hunted by zombie horses.
     */
    private boolean isValidHorseTarget(@NotNull Mob mob, @NotNull LivingEntity target, @NotNull MobSettings settings, boolean requireSight)
    {
        if (!target.isValid() || target.isDead())
        {
            return false;
        }

        if (mob.getWorld().getDifficulty() == Difficulty.PEACEFUL)
        {
            return false;
        }

        if (!mob.getWorld().equals(target.getWorld()))
        {
            return false;
        }

        double range = settings.detectionRange();

        if (mob.getLocation().distanceSquared(target.getLocation()) > range * range)
        {
            return false;
        }

        if (requireSight && getConfig().getBoolean("general.require-line-of-sight", true) && !mob.hasLineOfSight(target))
        {
            return false;
        }

        return true;
    }

    private ZombieHorse findNearestZombieHorse(@NotNull Mob mob, boolean requireSight)
    {
        // Uses the zombie horse detection range from config, the same value shouldStayActive in
        // the flee goal uses.
        double range = getZombieHorseDetectionRange();

        ZombieHorse nearest = null;
        double nearestDistanceSquared = range * range;

        for (Entity entity : mob.getNearbyEntities(range, range, range))
        {
            if (!(entity instanceof ZombieHorse zombieHorse))
            {
                continue;
            }

            if (!zombieHorse.isValid() || zombieHorse.isDead())
            {
                continue;
            }

            // Sight is skipped when requireSight is false or the config rule is off.
            if (requireSight && getConfig().getBoolean("general.require-line-of-sight", true) && !mob.hasLineOfSight(zombieHorse))
            {
                continue;
            }

            double distanceSquared = mob.getLocation().distanceSquared(zombieHorse.getLocation());

            if (distanceSquared < nearestDistanceSquared)
            {
                nearest = zombieHorse;
                nearestDistanceSquared = distanceSquared;
            }
        }

        return nearest;
    }

    private boolean shouldIgnoreGameMode(@NotNull GameMode gameMode)
    {
        // Matches game mode names without case, so creative in config matches CREATIVE; a missing
        // or empty list ignores no one.
        List<String> ignored = getConfig().getStringList("general.ignored-gamemodes");

        for (String mode : ignored)
        {
            if (mode.equalsIgnoreCase(gameMode.name()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Defines the living prey of zombie horses, the animals that flee them and the victims of
     * infection.
     */
    private boolean isHorsePrey(@NotNull Entity entity)
    {
        return entity instanceof Horse
                || entity instanceof Donkey
                || entity instanceof Mule;
    }

    private void tryAttack(@NotNull Mob mob, @NotNull LivingEntity target, @NotNull MobSettings settings)
    {
        // Distances are compared squared: attack range 2.4 gives 5.76, so the hit lands only
        // within 2.4 blocks.
        double distanceSquared = mob.getLocation().distanceSquared(target.getLocation());
        double attackRangeSquared = settings.attackRange() * settings.attackRange();

        if (distanceSquared > attackRangeSquared)
        {
            return;
        }

        // The cooldown uses wall-clock time, with ticks turned into milliseconds at 50 each, so 20
        // ticks give 1000 ms whatever the server's actual tick rate.
        long now = System.currentTimeMillis();
        long nextAttack = attackCooldowns.getOrDefault(mob.getUniqueId(), 0L);

        if (now < nextAttack)
        {
            return;
        }

        // Naming the mob as damage source makes the hit an entity-on-entity damage event, which is
        // what onZombieHorseInfection listens to.
        target.damage(settings.attackDamage(), mob);
        attackCooldowns.put(mob.getUniqueId(), now + settings.attackCooldownTicks() * 50L);
    }

    /**
     * Replaces a share of natural zombified piglin spawns in nether wastes with a zombie horse,
     * which may get a zombified piglin rider.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onNetherWastesZombieHorseSpawn(@NotNull CreatureSpawnEvent event)
    {
        if (!getConfig().getBoolean("mobs.zombie-horse.natural-spawn-in-nether-wastes", true))
        {
            return;
        }

        if (event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.NATURAL)
        {
            return;
        }

        if (!(event.getEntity() instanceof PigZombie))
        {
            return;
        }

        Location location = event.getLocation();
        World world = location.getWorld();

        if (world == null)
        {
            return;
        }

        if (world.getEnvironment() != World.Environment.NETHER)
        {
            return;
        }

        if (location.getBlock().getBiome() != Biome.NETHER_WASTES)
        {
            return;
        }

        if (world.getDifficulty() == Difficulty.PEACEFUL)
        {
            return;
        }

        // Chance is clamped to 0..1; with 0.04 a roll below 0.04 passes, about one spawn in
        // twenty-five.
        double spawnChance = Math.max(0.0, Math.min(1.0, getConfig().getDouble("mobs.zombie-horse.nether-wastes-spawn-chance", 0.04)));

        if (ThreadLocalRandom.current().nextDouble() >= spawnChance)
        {
            return;
        }

        // The piglin spawn is cancelled before spawning the horse in its place.
        event.setCancelled(true);

        // The horse spawn raises its own spawn event; this handler skips it because it is not a
        // piglin, while the armor handler may equip it.
        ZombieHorse zombieHorse = world.spawn(location, ZombieHorse.class, CreatureSpawnEvent.SpawnReason.NATURAL);
        // The goal is attached now rather than waiting up to a second for the scanner.
        addAttackGoalIfNeeded(zombieHorse);

        double riderChance = Math.max(0.0, Math.min(1.0, getConfig().getDouble("mobs.zombie-horse.nether-wastes-rider-chance", 0.50)));

        if (ThreadLocalRandom.current().nextDouble() >= riderChance)
        {
            return;
        }

        // The rider uses the JOCKEY reason, so it does not re-enter this handler, which only
        // accepts NATURAL spawns.
        PigZombie rider = world.spawn(location, PigZombie.class, CreatureSpawnEvent.SpawnReason.JOCKEY);
        zombieHorse.addPassenger(rider);
    }

    /**
     * HIGHEST priority lets handlers at lower priority change the damage first, so the lethal
     * check uses the final amount.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onZombieHorseInfection(@NotNull EntityDamageByEntityEvent event)
    {
        if (!(event.getDamager() instanceof ZombieHorse))
        {
            return;
        }

        if (!(event.getEntity() instanceof AbstractHorse victim))
        {
            return;
        }

        if (!isHorsePrey(victim))
        {
            return;
        }

        if (victim.getWorld().getDifficulty() == Difficulty.PEACEFUL)
        {
            return;
        }

        if (!getConfig().getBoolean("mobs.zombie-horse.infection-enabled", true))
        {
            return;
        }

        // Only a killing blow converts: health 3 and final damage 4 pass, while damage 2 leaves
        // the hit to go through as normal.
        if (event.getFinalDamage() < victim.getHealth())
        {
            return;
        }

        if (!shouldInfect(victim.getWorld().getDifficulty()))
        {
            return;
        }

        // Cancelling the hit keeps the victim from dying and dropping loot; it is removed and
        // replaced instead.
        event.setCancelled(true);

        // Position, velocity and age are saved before remove, since the victim is gone afterwards.
        Location location = victim.getLocation().clone();
        Vector velocity = victim.getVelocity().clone();
        boolean adult = victim.isAdult();
        World world = victim.getWorld();

        victim.remove();

        ZombieHorse infected = world.spawn(location, ZombieHorse.class);

        if (adult)
        {
            infected.setAdult();
        }
        else
        {
            infected.setBaby();
        }

        infected.setVelocity(velocity);
        // The new zombie horse gets its attack goal at once instead of at the next scan.
        addAttackGoalIfNeeded(infected);
    }

    private boolean shouldInfect(@NotNull Difficulty difficulty)
    {
        // Chance of infection on a killing blow per difficulty; peaceful gives 0, and nextDouble
        // is never below 0, so it never infects.
        double chance = switch (difficulty)
        {
            case EASY -> 0.25;
            case NORMAL -> 0.50;
            case HARD -> 1.00;
            case PEACEFUL -> 0.0;
        };

        return ThreadLocalRandom.current().nextDouble() < chance;
    }

    /**
     * Replaces a share of natural plain skeleton spawns in soul sand valleys with a skeleton horse
     * that may carry a rider.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSoulSandValleyNaturalSpawn(@NotNull CreatureSpawnEvent event)
    {
        if (!getConfig().getBoolean("mobs.skeleton-horse.soul-sand-valley-spawn-enabled", true))
        {
            return;
        }

        if (event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.NATURAL)
        {
            return;
        }

        if (!(event.getEntity() instanceof Skeleton))
        {
            return;
        }

        // Wither skeleton spawns are left alone.
        if (event.getEntity() instanceof WitherSkeleton)
        {
            return;
        }

        Location location = event.getLocation();
        World world = location.getWorld();

        if (world == null)
        {
            return;
        }

        if (world.getEnvironment() != World.Environment.NETHER)
        {
            return;
        }

        if (location.getBlock().getBiome() != Biome.SOUL_SAND_VALLEY)
        {
            return;
        }

        if (world.getDifficulty() == Difficulty.PEACEFUL)
        {
            return;
        }

        double spawnChance = Math.max(0.0, Math.min(1.0, getConfig().getDouble("mobs.skeleton-horse.soul-sand-valley-spawn-chance", 0.05)));

        if (ThreadLocalRandom.current().nextDouble() >= spawnChance)
        {
            return;
        }

        // The skeleton spawn is cancelled before the horse takes its place.
        event.setCancelled(true);

        SkeletonHorse skeletonHorse = world.spawn(location, SkeletonHorse.class, CreatureSpawnEvent.SpawnReason.NATURAL);

        // Both goals are added at once, in the same order as the scanner, so the horse can flee
        // sunlight and attack from its first tick.
        addSunlightGoalIfNeeded(skeletonHorse);
        addAttackGoalIfNeeded(skeletonHorse);
        tryAddNaturalSkeletonHorseRider(skeletonHorse);
    }

    private void tryAddNaturalSkeletonHorseRider(@NotNull SkeletonHorse skeletonHorse)
    {
        if (!getConfig().getBoolean("mobs.skeleton-horse.soul-sand-valley-rider-enabled", true))
        {
            return;
        }

        double riderChance = Math.max(0.0, Math.min(1.0, getConfig().getDouble("mobs.skeleton-horse.soul-sand-valley-rider-chance", 0.80)));

        if (ThreadLocalRandom.current().nextDouble() >= riderChance)
        {
            return;
        }

        // Negative weights are treated as 0; if both end up 0 no rider spawns.
        int skeletonWeight = Math.max(0, getConfig().getInt("mobs.skeleton-horse.skeleton-rider-weight", 75));
        int witherSkeletonWeight = Math.max(0, getConfig().getInt("mobs.skeleton-horse.wither-skeleton-rider-weight", 25));
        int totalWeight = skeletonWeight + witherSkeletonWeight;

        if (totalWeight <= 0)
        {
            return;
        }

        // nextInt(total) gives 0 to total-1: with weights 75 and 25, rolls 0 to 74 pick a skeleton
        // and 75 to 99 a wither skeleton.
        int roll = ThreadLocalRandom.current().nextInt(totalWeight);

        LivingEntity rider;

        if (roll < skeletonWeight)
        {
            // JOCKEY spawns are ignored by the soul sand valley handler, which needs NATURAL, so
            // the rider cannot trigger another horse.
            rider = skeletonHorse.getWorld().spawn(skeletonHorse.getLocation(), Skeleton.class, CreatureSpawnEvent.SpawnReason.JOCKEY);
        }
        else
        {
            rider = skeletonHorse.getWorld().spawn(skeletonHorse.getLocation(), WitherSkeleton.class, CreatureSpawnEvent.SpawnReason.JOCKEY);
        }

        skeletonHorse.addPassenger(rider);
    }

    /**
     * MONITOR with ignoreCancelled runs after all other handlers and only for spawns that go
     * through, including spawns made by this plugin and infection conversions.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onUndeadHorseSpawnArmor(@NotNull CreatureSpawnEvent event)
    {
        if (!(event.getEntity() instanceof AbstractHorse horse))
        {
            return;
        }

        if (!(horse instanceof ZombieHorse) && !(horse instanceof SkeletonHorse))
        {
            return;
        }

        if (!getConfig().getBoolean("horse-armor.enabled", true))
        {
            return;
        }

        if (horse.getWorld().getDifficulty() == Difficulty.PEACEFUL)
        {
            return;
        }

        double spawnChance = Math.max(0.0, Math.min(1.0, getConfig().getDouble("horse-armor.spawn-chance", 0.25)));

        if (ThreadLocalRandom.current().nextDouble() >= spawnChance)
        {
            return;
        }

        // Entities that cannot use the body slot get no armor.
        if (!horse.canUseEquipmentSlot(EquipmentSlot.BODY))
        {
            return;
        }

        EntityEquipment equipment = horse.getEquipment();

        if (equipment == null)
        {
            return;
        }

        ItemStack currentArmor;

        try
        {
            currentArmor = equipment.getItem(EquipmentSlot.BODY);
        }
        catch (IllegalArgumentException exception)
        {
            return;
        }

        // A horse already wearing body armor keeps it.
        if (currentArmor != null && !currentArmor.getType().isAir())
        {
            return;
        }

        ItemStack armor = createRandomHorseArmor();

        try
        {
            // The third argument makes equipping silent; a drop chance of 0 stops vanilla death
            // drops, leaving the armor drop to onUndeadHorseDeath.
            equipment.setItem(EquipmentSlot.BODY, armor, true);
            equipment.setDropChance(EquipmentSlot.BODY, 0.0f);
        }
        catch (IllegalArgumentException exception)
        {
            return;
        }
    }

    @NotNull
    private ItemStack createRandomHorseArmor()
    {
        double leatherWeight = 20.0;
        double copperWeight = 12.0;
        double goldWeight = 8.0;
        double ironWeight = 2.0;
        double diamondWeight = 0.01;
        double netheriteWeight = 0.0001;

        double totalWeight = leatherWeight
                + copperWeight
                + goldWeight
                + ironWeight
                + diamondWeight
                + netheriteWeight;

        // nextDouble(total) gives 0 up to total; each step subtracts the weight just passed, so
        // roll 35 drops to 15, then 3, which is below 8 and picks gold.
        double roll = ThreadLocalRandom.current().nextDouble(totalWeight);

        Material material;

        if (roll < leatherWeight)
        {
            material = Material.LEATHER_HORSE_ARMOR;
        }
        else
        {
            roll -= leatherWeight;

            if (roll < copperWeight)
            {
                material = Material.COPPER_HORSE_ARMOR;
            }
            else
            {
                roll -= copperWeight;

                if (roll < goldWeight)
                {
                    material = Material.GOLDEN_HORSE_ARMOR;
                }
                else
                {
                    roll -= goldWeight;

                    if (roll < ironWeight)
                    {
                        material = Material.IRON_HORSE_ARMOR;
                    }
                    else
                    {
                        roll -= ironWeight;

                        if (roll < diamondWeight)
                        {
                            material = Material.DIAMOND_HORSE_ARMOR;
                        }
                        else
                        {
                            // The final branch takes whatever remains after the diamond weight, so
                            // netherite catches the last slice.
                            material = Material.NETHERITE_HORSE_ARMOR;
                        }
                    }
                }
            }
        }

        ItemStack armor = new ItemStack(material, 1);
        // The mark is written before enchanting, so every generated piece carries it whether or
        // not enchantments are added.
        markGeneratedHorseArmor(armor);
        tryEnchantHorseArmor(armor);
        return armor;
    }

    private void markGeneratedHorseArmor(@NotNull ItemStack armor)
    {
        // getItemMeta returns a copy, so setItemMeta is needed to store the mark on the stack.
        ItemMeta meta = armor.getItemMeta();
        meta.getPersistentDataContainer().set(generatedHorseArmorKey, PersistentDataType.BYTE, (byte) 1);
        armor.setItemMeta(meta);
    }

    private void tryEnchantHorseArmor(@NotNull ItemStack armor)
    {
        // Chance is clamped to 0..1; with 0.30 three in ten generated pieces are enchanted.
        double enchantChance = Math.max(0.0, Math.min(1.0, getConfig().getDouble("horse-armor.enchantment-chance", 0.30)));

        if (ThreadLocalRandom.current().nextDouble() >= enchantChance)
        {
            return;
        }

        List<Enchantment> possibleEnchantments = new ArrayList<>(
                List.of(
                        Enchantment.PROTECTION,
                        Enchantment.BLAST_PROTECTION,
                        Enchantment.FIRE_PROTECTION,
                        Enchantment.PROJECTILE_PROTECTION,
                        Enchantment.FEATHER_FALLING,
                        Enchantment.THORNS
                )
        );

        // Shuffling and taking from the front picks distinct enchantments, so no enchantment is
        // added twice.
        Collections.shuffle(possibleEnchantments, ThreadLocalRandom.current());

        int enchantmentCount;
        // Gives one enchantment with 70% chance, two with 25% and three with 5%.
        double amountRoll = ThreadLocalRandom.current().nextDouble();

        if (amountRoll < 0.70)
        {
            enchantmentCount = 1;
        }
        else if (amountRoll < 0.95)
        {
            enchantmentCount = 2;
        }
        else
        {
            enchantmentCount = 3;
        }

        for (int i = 0; i < enchantmentCount; i++)
        {
            Enchantment enchantment = possibleEnchantments.get(i);
            // Levels run from 1 to the smaller of 4 and the enchantment's maximum, so thorns gets
            // 1 to 3 and protection 1 to 4.
            int maximumLevel = Math.min(4, enchantment.getMaxLevel());
            int level = ThreadLocalRandom.current().nextInt(1, maximumLevel + 1);

            // The unsafe variant adds the enchantment whether or not it is normally allowed on
            // horse armor.
            armor.addUnsafeEnchantment(enchantment, level);
        }
    }

    private boolean isGeneratedHorseArmor(@NotNull ItemStack armor)
    {
        if (armor.getType().isAir())
        {
            return false;
        }

        if (!armor.hasItemMeta())
        {
            return false;
        }

        Byte value = armor.getItemMeta()
                .getPersistentDataContainer()
                .get(generatedHorseArmorKey, PersistentDataType.BYTE);

        // Only a stored byte of 1 counts as generated; armor without the key returns null and is
        // rejected.
        return value != null && value == 1;
    }

    @EventHandler
    public void onUndeadHorseDeath(@NotNull EntityDeathEvent event)
    {
        LivingEntity entity = event.getEntity();

        if (!(entity instanceof ZombieHorse) && !(entity instanceof SkeletonHorse))
        {
            return;
        }

        // A 4% saddle drop applies to every zombie or skeleton horse death, whatever its armor.
        if (ThreadLocalRandom.current().nextDouble() < 0.04)
        {
            event.getDrops().add(new ItemStack(Material.SADDLE, 1));
        }

        // The pattern only obtains the AbstractHorse type for the body slot checks below.
        if (!(entity instanceof AbstractHorse horse))
        {
            return;
        }

        if (!horse.canUseEquipmentSlot(EquipmentSlot.BODY))
        {
            return;
        }

        EntityEquipment equipment = horse.getEquipment();

        if (equipment == null)
        {
            return;
        }

        ItemStack armor;

        try
        {
            armor = equipment.getItem(EquipmentSlot.BODY);
        }
        catch (IllegalArgumentException exception)
        {
            return;
        }

        if (armor == null || armor.getType().isAir())
        {
            return;
        }

        // Armor from other sources is left to normal death handling; only plugin-generated armor
        // gets this drop roll.
        if (!isGeneratedHorseArmor(armor))
        {
            return;
        }

        int lootingLevel = getLootingLevel(horse);
        double armorDropChance = getHorseArmorDropChance(horse.getWorld().getDifficulty(), lootingLevel);

        if (ThreadLocalRandom.current().nextDouble() >= armorDropChance)
        {
            return;
        }

        // A copy is added, so the drop does not share the stack still on the dead horse.
        event.getDrops().add(armor.clone());
    }

    private int getLootingLevel(@NotNull AbstractHorse horse)
    {
        // Without a player killer, looting is 0 and the base chance for the difficulty applies.
        Player killer = horse.getKiller();

        if (killer == null)
        {
            return 0;
        }

        ItemStack weapon = killer.getInventory().getItemInMainHand();
        int lootingLevel = weapon.getEnchantmentLevel(Enchantment.LOOTING);

        // Looting is read from the main hand only and clamped to 0..10.
        return Math.min(Math.max(lootingLevel, 0), 10);
    }

    /**
     * Normal gives 25% and hard 50%, plus 2% per looting level: hard with looting III gives 0.56,
     * and the clamp at 10 levels caps hard at 0.70; easy and peaceful give 0.
     */
    private double getHorseArmorDropChance(@NotNull Difficulty difficulty, int lootingLevel)
    {
        double baseChance = switch (difficulty)
        {
            case EASY -> 0.0;
            case NORMAL -> 0.25;
            case HARD -> 0.50;
            case PEACEFUL -> 0.0;
        };

        if (difficulty == Difficulty.PEACEFUL || difficulty == Difficulty.EASY)
        {
            return 0.0;
        }

        // Looting is clamped again here, and the sum is capped at 1.0.
        int cappedLootingLevel = Math.min(Math.max(lootingLevel, 0), 10);
        double lootingBonus = cappedLootingLevel * 0.02;

        return Math.min(1.0, baseChance + lootingBonus);
    }

    private double getZombieHorseDetectionRange()
    {
        // Reads the same key as the zombie horse's MobSettings detection range, so flee range and
        // attack range share one value.
        return getConfig().getDouble("mobs.zombie-horse.detection-range", 40.0);
    }

    /**
     * Builds fresh settings from the current config on every call, so reloads apply; returns null
     * for other mob types or when the section is missing, and callers treat that as disabled.
     */
    private MobSettings getSettings(@NotNull Mob mob)
    {
        String path;

        if (mob instanceof ZombieHorse)
        {
            path = "mobs.zombie-horse";
        }
        else if (mob instanceof SkeletonHorse)
        {
            path = "mobs.skeleton-horse";
        }
        else
        {
            return null;
        }

        ConfigurationSection section = getConfig().getConfigurationSection(path);

        if (section == null)
        {
            return null;
        }

        return new MobSettings(
                section.getBoolean("enabled", true),
                section.getDouble("detection-range", 40.0),
                section.getDouble("movement-speed-multiplier", 1.3),
                section.getDouble("attack-range", 2.4),
                section.getDouble("attack-damage", 4.0),
                section.getLong("attack-cooldown-ticks", 20)
        );
    }

    /**
     * Per-type values for the attack goal; attackCooldownTicks is turned into milliseconds in
     * tryAttack and the ranges are in blocks.
     */
    private record MobSettings(
            boolean enabled,
            double detectionRange,
            double movementSpeedMultiplier,
            double attackRange,
            double attackDamage,
            long attackCooldownTicks
    )
    {
    }
}
