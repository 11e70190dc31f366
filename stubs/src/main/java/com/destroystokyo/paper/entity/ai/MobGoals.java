// Stands in for Paper's MobGoals: each mob's goals, run by priority on every server tick.
package com.destroystokyo.paper.entity.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Mob;
import org.jetbrains.annotations.NotNull;

public final class MobGoals
{
    private final Map<Mob, List<Entry>> goals = new HashMap<>();

    private static final class Entry
    {
        private final int priority;
        private final Goal<?> goal;
        private boolean running;

        private Entry(int priority, @NotNull Goal<?> goal)
        {
            this.priority = priority;
            this.goal = goal;
        }

        private boolean sharesTypeWith(@NotNull Entry other)
        {
            return !Collections.disjoint(goal.getTypes(), other.goal.getTypes());
        }

        private void stop()
        {
            running = false;
            goal.stop();
        }
    }

    public void addGoal(@NotNull Mob mob, int priority, @NotNull Goal<? extends Mob> goal)
    {
        List<Entry> entries = goals.computeIfAbsent(mob, key -> new ArrayList<>());
        entries.add(new Entry(priority, goal));
        // The sort is stable, so goals of one priority keep the order they were added in.
        entries.sort(Comparator.comparingInt(entry -> entry.priority));
    }

    public void removeGoal(@NotNull Mob mob, @NotNull GoalKey<? extends Mob> key)
    {
        List<Entry> entries = goals.getOrDefault(mob, new ArrayList<>());

        for (Entry entry : List.copyOf(entries))
        {
            if (entry.goal.getKey().equals(key))
            {
                if (entry.running)
                {
                    entry.stop();
                }

                entries.remove(entry);
            }
        }
    }

    public boolean hasGoal(@NotNull Mob mob, @NotNull GoalKey<? extends Mob> key)
    {
        return goals.getOrDefault(mob, List.of()).stream().anyMatch(entry -> entry.goal.getKey().equals(key));
    }

    /**
     * One server tick of the mob's goals: stops, then starts, then ticks, in priority order.
     */
    public void tick(@NotNull Mob mob)
    {
        List<Entry> entries = goals.getOrDefault(mob, new ArrayList<>());

        for (Entry entry : List.copyOf(entries))
        {
            if (entry.running)
            {
                if (!entry.goal.shouldStayActive())
                {
                    entry.stop();
                }

                continue;
            }

            // A running goal that ranks the same or higher and shares a type keeps this one out.
            boolean blocked = entries.stream().anyMatch(other -> other.running && other.priority <= entry.priority && other.sharesTypeWith(entry));

            if (blocked || !entry.goal.shouldActivate())
            {
                continue;
            }

            for (Entry other : entries)
            {
                if (other.running && other.priority > entry.priority && other.sharesTypeWith(entry))
                {
                    other.stop();
                }
            }

            entry.running = true;
            entry.goal.start();
        }

        for (Entry entry : List.copyOf(entries))
        {
            if (entry.running)
            {
                entry.goal.tick();
            }
        }
    }
}
