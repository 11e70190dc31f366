// Stands in for Paper's Player: game mode, op, main hand and the messages it gets.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.jetbrains.annotations.NotNull;

public class Player extends LivingEntity implements CommandSender, AnimalTamer
{
    private final PlayerInventory inventory = new PlayerInventory();
    private final List<String> receivedMessages = new ArrayList<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op;

    @NotNull
    public GameMode getGameMode()
    {
        return gameMode;
    }

    public void setGameMode(@NotNull GameMode gameMode)
    {
        this.gameMode = gameMode;
    }

    public void setOp(boolean op)
    {
        this.op = op;
    }

    @NotNull
    public PlayerInventory getInventory()
    {
        return inventory;
    }

    /**
     * Any permission is granted to ops alone here, unlike Paper, which checks each permission and
     * its default.
     */
    @Override
    public boolean hasPermission(@NotNull String permission)
    {
        return op;
    }

    @Override
    @NotNull
    public List<String> getReceivedMessages()
    {
        return receivedMessages;
    }
}
