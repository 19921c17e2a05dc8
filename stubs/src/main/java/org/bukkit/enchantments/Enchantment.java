// Stand-in for the Bukkit API (org.bukkit.enchantments.Enchantment) for running AlphaAC without a Minecraft server.
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment FEATHER_FALLING = new Enchantment("FEATHER_FALLING");
    public static final Enchantment PROTECTION = new Enchantment("PROTECTION");
    public static final Enchantment FROST_WALKER = new Enchantment("FROST_WALKER");

    private final String name;

    private Enchantment(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
