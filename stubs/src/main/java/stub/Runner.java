// Stand-in for the Minecraft server: started in a server folder with the Bot API stand-in's port,
// it loads each plugins/*.jar by the main of its plugin.yml, then reads console commands.
package stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class Runner {

    public static BotApi api;
    private static final List<JavaPlugin> plugins = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        api = new BotApi(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        // A jar that fails to load ends the run here, while Bukkit logs the error and loads the
        // other plugins.
        for (File jar : jars == null ? new File[0] : jars) load(jar);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                console(line);
            } catch (RuntimeException e) {
                System.out.println("Commands: join, quit, text, press, member, stop");
            }
        }
    }

    public static JavaPlugin load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Runner.class.getClassLoader());
        Map<String, String> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.get("main")).getConstructor().newInstance();
        plugin.init(new File(jar.getParentFile(), description.get("name")));
        // onLoad is never called here; Bukkit calls it on each plugin before enabling any.
        plugin.onEnable();
        plugins.add(plugin);
        return plugin;
    }

    public static void console(String line) {
        String[] words = line.trim().split(" ", 3);
        switch (words[0]) {
            case "join" -> Bukkit.online.put(words[1], new Player(words[1]));
            case "quit" -> Bukkit.online.remove(words[1]);
            case "text", "press", "member" -> api.type(words);
            case "stop" -> {
                plugins.forEach(JavaPlugin::onDisable);
                System.exit(0);
            }
            default -> throw new IllegalArgumentException(line);
        }
    }
}
