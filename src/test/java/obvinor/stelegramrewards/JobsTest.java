package obvinor.stelegramrewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

// The jobs of the plug-in, loaded as the runner loads it, against the Bot API stand-in driven as its console does.
class JobsTest {

    static final File folder = new File("target/sTelegramRewards");
    static final List<String> logs = new ArrayList<>();
    JavaPlugin plugin;

    @BeforeAll
    static void server() throws Exception {
        Runner.api = new BotApi(0);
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
        if (folder.exists()) Files.walk(folder.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        synchronized (logs) {
            logs.clear();
        }
    }

    @AfterEach
    void stop() {
        if (plugin != null) plugin.onDisable();
        plugin = null;
    }

    static String await(String part) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        synchronized (logs) {
            while (true) {
                for (String line : logs) {
                    if (line.contains(part)) {
                        logs.remove(line);
                        return line;
                    }
                }
                long left = end - System.currentTimeMillis();
                assertTrue(left > 0, "no '" + part + "' in " + logs);
                logs.wait(left);
            }
        }
    }

    void start() throws Exception {
        plugin = Runner.load(new File("target/classes"));
    }

    @Test
    void startWritesConfigAndDataWithoutTokenBot() throws Exception {
        start();
        await("Токен бота пустой!");
        assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()),
                Files.readString(new File(folder, "config.yml").toPath()));
        stop();
        assertNotNull(YamlConfiguration.loadConfiguration(new File(folder, "data.yml")).getConfigurationSection("used_rewards"));
    }
}
