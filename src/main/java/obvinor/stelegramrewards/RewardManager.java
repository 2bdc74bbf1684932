/*
 * Tracks each Telegram chat's step in the reward conversation and a persistent record of which
 * Minecraft nicks and Telegram ids have already claimed the reward. The constructor loads the
 * used_rewards section of the given data config into an in-memory map keyed by lowercased nick.
 * markRewardReceived updates both the map and the config, then schedules an asynchronous save.
 * Every config write and save locks on dataConfig, so an async save and saveDataSync never write
 * the file at the same time.
 */
package obvinor.stelegramrewards;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class RewardManager {

    private final Plugin plugin;

    public enum State { WAITING_FOR_NICK, READY }

    /**
     * Keyed by Telegram chat id; a missing key means the chat has no pending step.
     */
    private final Map<Long, State> userStates = new ConcurrentHashMap<>();
    private final Map<String, Long> usedRewards = new ConcurrentHashMap<>(); // nick -> telegramId

    private final File dataFile;
    private final FileConfiguration dataConfig;

    public RewardManager(Plugin plugin, File dataFile, FileConfiguration dataConfig) {
        this.plugin = plugin;
        this.dataFile = dataFile;
        this.dataConfig = dataConfig;

        if(dataConfig.getConfigurationSection("used_rewards") != null) {
            for (String nick : dataConfig.getConfigurationSection("used_rewards").getKeys(false)) {
                long id = dataConfig.getLong("used_rewards." + nick);
                // Lowercasing here makes the lookup in hasReceivedReward case-insensitive,
                // whatever casing the file holds.
                usedRewards.put(nick.toLowerCase(), id);
            }
        } else {
            dataConfig.createSection("used_rewards");
            // On first run this writes the empty section to disk without blocking the constructor.
            saveDataAsync();
        }

    }

    public void setState(long userId, State state) {
        // ConcurrentHashMap rejects null values, so a null state removes the entry instead.
        if (state == null) userStates.remove(userId);
        else userStates.put(userId, state);
    }

    public State getState(long userId) {
        return userStates.get(userId);
    }

    public boolean isPlayerOnline(String nick) {
        Player player = Bukkit.getPlayerExact(nick);
        return player != null && player.isOnline();
    }

    public boolean hasReceivedReward(String nick, long telegramId) {
        if (usedRewards.containsKey(nick.toLowerCase())) return true;
        // containsValue scans every entry, so a Telegram id that claimed under one nick is refused
        // for any other nick too.
        return usedRewards.containsValue(telegramId);
    }

    public void markRewardReceived(String nick, long telegramId) {
        // The map key is lowercased while the config path below keeps the nick as typed; the
        // constructor lowercases it again on the next load.
        usedRewards.put(nick.toLowerCase(), telegramId);

        synchronized (dataConfig) {
            dataConfig.set("used_rewards." + nick, telegramId);
        }
        saveDataAsync();
    }

    private void saveDataAsync() {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            synchronized (dataConfig) {
                try {
                    dataConfig.save(dataFile);
                } catch (IOException e) {
                    plugin.getLogger().severe("Failed to save data.yml: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Blocks the caller until the file is written, waiting first for any async save that holds the
     * lock.
     */
    public void saveDataSync() {
        synchronized (dataConfig) {
            try {
                dataConfig.save(dataFile);
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to save data.yml on disable: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
