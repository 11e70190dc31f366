// Stands in for Paper's Goal: the server calls these from MobGoals.tick.
package com.destroystokyo.paper.entity.ai;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

public interface Goal<T>
{
    boolean shouldActivate();

    boolean shouldStayActive();

    void start();

    void stop();

    void tick();

    @NotNull
    GoalKey<T> getKey();

    @NotNull
    EnumSet<GoalType> getTypes();
}
