// Stand-in for the Bukkit API (org.bukkit.potion.PotionEffectType) for running AlphaAC without a Minecraft server.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Defines only six types, while Bukkit has one for every effect in the game.
 */
public final class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = new PotionEffectType("SPEED");
    public static final PotionEffectType SLOWNESS = new PotionEffectType("SLOWNESS");
    public static final PotionEffectType JUMP_BOOST = new PotionEffectType("JUMP_BOOST");
    public static final PotionEffectType LEVITATION = new PotionEffectType("LEVITATION");
    public static final PotionEffectType SLOW_FALLING = new PotionEffectType("SLOW_FALLING");
    public static final PotionEffectType DOLPHINS_GRACE = new PotionEffectType("DOLPHINS_GRACE");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    public String getName() { return name; }

    /** The type of that name (case ignored, minecraft: prefix allowed), or null. */
    public static PotionEffectType getByName(String name) {
        // A null name gives null here, whereas Bukkit rejects it with IllegalArgumentException.
        if (name == null) return null;
        String n = name.toUpperCase(java.util.Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        return BY_NAME.get(n);
    }

    @Override public String toString() { return "PotionEffectType[" + name + "]"; }
}
