/*
 * Runs the plug-in end to end. Each test writes a config.yml that points the bot at the local
 * BotApi server and loads target/classes through Runner as a server would. It then types console
 * lines that become Telegram updates, chat-member statuses or joined players, and waits for the
 * log lines the server and BotApi print, such as "-> chat: text [button | url or data]" for each
 * sent message. A handler on the root logger gathers every log message into one shared list that
 * await consumes. The data folder is wiped before each test and the plug-in is disabled after it,
 * while one BotApi, with its queued updates and statuses, serves the whole class.
 */
package obvinor.stelegramrewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.BotApi;
import stub.Runner;

// The jobs, with the plug-in loaded as the runner loads it and the Bot API stand-in driven as the console drives it.
class JobsTest {

    /**
     * Runner.load gives the plug-in target/<name from plugin.yml> as its data folder, so this path
     * must match that name for config.yml and data.yml to be found here.
     */
    static final File folder = new File("target/sTelegramRewards");
    /**
     * Filled from logging threads and read by the test thread, so every access holds its monitor;
     * publish wakes a waiting await through notifyAll.
     */
    static final List<String> logs = new ArrayList<>();
    /**
     * Channel a has a URL and so gets a link button, with '&bA' shown as '§bA'; b has only an id,
     * so it is checked for membership but shows no button.
     */
    static final String CHANNELS = "channels: {a: {id: -1, url: 'https://t.me/a', button-text: '&bA'}, b: {id: -2}}\n";
    static final String MESSAGES = "messages: {start-text: '&aStart', check-button-text: Check, checking-subscriptions: Checking, "
            + "not-subscribed: NotSub, reward-available: Available, reward-button-text: Reward, enter-nick: Nick, "
            + "already-received: Already, player-offline: Offline, reward-success: Success}\nrewards: {commands: ['give %player% 1']}\n";
    /**
     * Prefix the plug-in puts before the config path of a message text that is unset, empty or
     * blank, as the last test expects.
     */
    static final String FORGOT = "Администратор забыл добавить текст: ";
    JavaPlugin plugin;

    @BeforeAll
    static void server() throws Exception {
        // Port 0 lets the system pick a free port, which start reads back through port().
        Runner.api = new BotApi(0);
        // Put on the root logger so it sees the Minecraft, BotApi and plug-in loggers alike, since
        // their records pass up to it.
        Logger.getLogger("").addHandler(new Handler() {
            public void publish(LogRecord record) {
                synchronized (logs) {
                    logs.add(record.getMessage());
                    logs.notifyAll();
                }
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    @BeforeEach
    void clean() throws Exception {
        // Reverse order deletes files before their folders; it also drops data.yml, so no test
        // sees rewards granted in another.
        if (folder.exists()) Files.walk(folder.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
    }

    @AfterEach
    void stop() {
        // Disabling here stops the bot's polling, so only the next test's bot reads updates from
        // the shared BotApi.
        if (plugin != null) plugin.onDisable();
        plugin = null;
    }

    /**
     * With null no config.yml is written, so saveDefaultConfig copies the one bundled in
     * target/classes.
     */
    void start(String config) throws Exception {
        if (config != null) {
            folder.mkdirs();
            Files.writeString(new File(folder, "config.yml").toPath(), "telegram: {bot-token: '1:t', api-url: 'http://127.0.0.1:"
                    + Runner.api.port() + "/bot'}\n" + config);
        }
        // Reads plugin.yml from target/classes and calls onEnable before returning.
        plugin = Runner.load(new File("target/classes"));
    }

    // Waits for a log line holding part, and takes it.
    static void await(String... parts) throws InterruptedException {
        // One ten-second deadline covers all parts together, not each part.
        long end = System.currentTimeMillis() + 10_000;
        for (String part : parts) {
            synchronized (logs) {
                // removeIf takes every line holding part, wherever it sits in the list, so the
                // order of arrival does not matter and repeated lines are consumed at once.
                while (!logs.removeIf(line -> line.contains(part))) {
                    assertTrue(System.currentTimeMillis() < end, "no '" + part + "' in " + logs);
                    // Waiting releases the monitor so publish can add lines; the 100 ms bound lets
                    // the deadline be checked again.
                    logs.wait(100);
                }
            }
        }
    }

    static void console(String... lines) {
        for (String line : lines) Runner.console(line);
    }

    @Test
    void startWritesConfigAndDataWithoutTokenBot() throws Exception {
        start(null);
        await("Токен бота пустой!");
        assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()),
                Files.readString(new File(folder, "config.yml").toPath()));
        // Stopped here so that data.yml is saved before it is read; the @AfterEach stop then finds
        // no plug-in.
        stop();
        assertNotNull(YamlConfiguration.loadConfiguration(new File(folder, "data.yml")).getConfigurationSection("used_rewards"));
    }

    @Test
    void startShowsUrlChannelsAndCheckButton() throws Exception {
        start(CHANNELS + MESSAGES);
        await("Бот успешно запущен!");
        console("text 21 /start");
        await("-> 21: §aStart [§bA | https://t.me/a] [Check | check_subscriptions]");
    }

    @Test
    void checkNeedsEveryChannel() throws Exception {
        start(CHANNELS + MESSAGES);
        // User 31 is member of -1 and creator of -2; user 32 is administrator of -1 only, so
        // BotApi answers left for 32 in -2.
        console("member -1 31 member", "member -2 31 creator", "member -1 32 administrator");
        console("press 31 check_subscriptions", "press 32 check_subscriptions");
        // Each press first gets the checking text, then the result; 32 fails because one channel
        // is missing.
        await("-> 31: Checking", "-> 31: Available [Reward | get_reward]", "-> 32: Checking", "-> 32: NotSub");
    }

    @Test
    void rewardButtonChecksAgainAndAsksNick() throws Exception {
        start(CHANNELS + MESSAGES);
        // The reward button checks the channels again: 41 is in both and is asked for a nick,
        // while 42 is in neither.
        console("member -1 41 member", "member -2 41 member", "press 41 get_reward", "press 42 get_reward");
        await("-> 41: Nick", "-> 42: NotSub");
    }

    @Test
    void nickOfOnlinePlayerGetsRewardOnce() throws Exception {
        start(MESSAGES);
        console("join Steve", "press 51 get_reward");
        // With no channels section the plug-in logs a warning and lets the check pass, so the
        // reward button goes straight to the nick prompt.
        await("не указаны каналы", "-> 51: Nick");
        console("text 51 Alex");
        await("-> 51: Offline");
        console("press 51 get_reward");
        await("-> 51: Nick");
        console("text 51 Steve");
        // The command from rewards.commands has %player% replaced by the nick and is run from the
        // console.
        await("CONSOLE issued server command: /give Steve 1", "-> 51: Success");
        console("press 52 get_reward");
        await("-> 52: Nick");
        console("text 52 Steve");
        // A second Telegram user naming the same nick is refused, so the record is kept per nick.
        await("-> 52: Already");
        console("press 51 get_reward");
        await("-> 51: Nick");
        console("text 51 STEVE");
        // STEVE is still refused, so the record is matched without regard to case.
        await("-> 51: Already");
    }

    @Test
    void stopEndsPollingAndKeepsRewards() throws Exception {
        start(MESSAGES);
        console("join Steve", "press 61 get_reward");
        await("-> 61: Nick");
        console("text 61 Steve");
        await("-> 61: Success");
        stop();
        // Typed while no bot polls, this update stays queued in BotApi until the restarted bot
        // takes it.
        console("text 61 /start");
        // The folder is not wiped between these two starts, so data.yml from the first run is
        // loaded again.
        start(MESSAGES.replace("&aStart", "Again"));
        await("-> 61: Again");
        console("press 61 get_reward");
        await("-> 61: Nick");
        console("text 61 Bob");
        // Bob is not online, yet the answer is Already rather than Offline, so user 61's reward,
        // saved on stop, blocks a second one for any nick.
        await("-> 61: Already");
        // Only the restarted bot, with the new start text, may have answered the queued /start.
        assertFalse(String.valueOf(logs).contains("-> 61: §aStart"), "the stopped bot answered");
    }

    @Test
    void channelWithoutIdIsNotSubscribedAndMissingTextsAreNamed() throws Exception {
        // An empty and a blank text are both named as missing, and so are keys left out, such as
        // checking-subscriptions.
        start("channels: {a: {url: 'https://t.me/a', button-text: ' '}}\nmessages: {start-text: '', check-button-text: ' '}\n");
        console("text 71 /start", "press 71 check_subscriptions");
        await("-> 71: " + FORGOT + "messages.start-text [" + FORGOT + "channels.a.button-text | https://t.me/a] ["
                + FORGOT + "messages.check-button-text | check_subscriptions]",
                "-> 71: " + FORGOT + "messages.checking-subscriptions", "У канала a не указан id", "-> 71: " + FORGOT + "messages.not-subscribed");
    }
}
