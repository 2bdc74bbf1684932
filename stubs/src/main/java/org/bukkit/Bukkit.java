// Stand-in for Bukkit's server access: its log, scheduler, players online and console.
package org.bukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    public static final Map<String, Player> online = new ConcurrentHashMap<>();
    private static final BukkitScheduler scheduler = new BukkitScheduler();

    public static Logger getLogger() {
        return Logger.getLogger("Minecraft");
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static Player getPlayerExact(String name) {
        return online.get(name);
    }

    public static String getConsoleSender() {
        return "CONSOLE";
    }

    /**
     * Only logs the command in this stub; Bukkit runs it.
     */
    public static void dispatchCommand(String sender, String command) {
        getLogger().info(sender + " issued server command: /" + command);
    }
}
