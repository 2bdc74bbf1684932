package org.bukkit.entity;

import org.bukkit.Bukkit;

// Stand-in for Bukkit's Player: a nick that has joined the server.
public record Player(String name) {

    public boolean isOnline() {
        return Bukkit.getPlayerExact(name) == this;
    }
}
