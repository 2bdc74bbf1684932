// Stand-in for Bukkit's Player: a nick that has joined the server.
package org.bukkit.entity;

import org.bukkit.Bukkit;

public record Player(String name) {

    public boolean isOnline() {
        return Bukkit.getPlayerExact(name) == this;
    }
}
