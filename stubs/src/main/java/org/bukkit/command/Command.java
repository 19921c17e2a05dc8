// Stand-in for the Bukkit API (org.bukkit.command.Command) for running AlphaAC without a Minecraft server.
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }

    @Override public String toString() { return getClass().getSimpleName() + "(" + name + ")"; }
}
