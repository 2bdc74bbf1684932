/*
 * Ties the plug-in's lifetime to a reward store and a Telegram bot: enabling writes the default
 * config if it is absent, loads data.yml into a RewardManager and starts a TelegramBot that shares
 * it; disabling stops the bot, then saves the data synchronously.
 */
package obvinor.stelegramrewards;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class sTelegramRewards extends JavaPlugin {

    private RewardManager rewardManager;
    private TelegramBot telegramBot;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        File dataFile = new File(getDataFolder(), "data.yml");
        rewardManager = new RewardManager(this, dataFile, YamlConfiguration.loadConfiguration(dataFile));
        telegramBot = new TelegramBot(this, rewardManager);
        telegramBot.startBot();
    }

    @Override
    public void onDisable() {
        telegramBot.stopBot();
        rewardManager.saveDataSync();
    }
}
