/* Stand-in (not the real API): the part of the Bukkit API that VeilMine calls, for the stand-in server. */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/** The members VeilMine calls, which the real API spreads over Entity, LivingEntity and HumanEntity. */
public interface Player extends CommandSender {
    java.util.UUID getUniqueId();
    boolean isOnline();
    boolean isValid();
    boolean isDead();
    World getWorld();
    Location getLocation();
    Location getEyeLocation();
    Vector getVelocity();
    float getFallDistance();
    GameMode getGameMode();
    boolean isSprinting();
    boolean isFlying();
    boolean getAllowFlight();
    boolean isGliding();
    boolean isSwimming();
    boolean isInsideVehicle();
    boolean hasPotionEffect(PotionEffectType type);
    PotionEffect getPotionEffect(PotionEffectType type);
    PlayerInventory getInventory();
    boolean teleport(Location location);
    void kickPlayer(String message);
    void sendBlockChange(Location location, BlockData data);
    InventoryView openInventory(Inventory inventory);
    InventoryView getOpenInventory();
    void closeInventory();
    EntityScheduler getScheduler();
}
