// Stand-in for Bukkit's Plugin: what the server and the scheduler see of a plug-in.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {

    void onEnable();

    void onDisable();

    Logger getLogger();
}
