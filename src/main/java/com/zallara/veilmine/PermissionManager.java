/*
 * Answers permission questions for commands, anti-cheat bypass and seeing real blocks. A config
 * switch lets operators pass the bypass and real-block checks outright.
 */
package com.zallara.veilmine;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class PermissionManager {
    private final ConfigManager configManager;

    public PermissionManager(ConfigManager configManager) { this.configManager = configManager; }

    public boolean has(CommandSender sender, String permission) {
        // The admin node grants every permission checked through this method.
        return sender.hasPermission(permission) || sender.hasPermission("veilmine.admin");
    }

    public boolean hasBypass(Player player, String bypassPermission) {
        if (player == null) return false;
        if (configManager.config().getBoolean("general.staff-bypass-op", false) && player.isOp()) return true;
        return player.hasPermission("veilmine.bypass")
                || player.hasPermission("veilmine.bypass.anticheat")
                || player.hasPermission(bypassPermission);
    }

    public boolean seesRealBlocks(Player player) {
        if (player == null) return false;
        if (configManager.config().getBoolean("general.staff-bypass-op", false) && player.isOp()) return true;
        // Any one of the staff node, the general bypass or the anti-xray bypass lets the player
        // see unmasked blocks.
        return player.hasPermission("veilmine.staff.see-real-blocks")
                || player.hasPermission("veilmine.bypass")
                || player.hasPermission("veilmine.bypass.antixray");
    }
}
