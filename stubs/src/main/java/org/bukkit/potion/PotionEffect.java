// Stand-in for the Bukkit API (org.bukkit.potion.PotionEffect) for running AlphaAC without a Minecraft server.
package org.bukkit.potion;

import java.util.Objects;

public class PotionEffect {
    private final PotionEffectType type;
    private final int duration, amplifier;

    /** duration in ticks; amplifier 0 is level I. */
    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = type; this.duration = duration; this.amplifier = amplifier;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }

    @Override public boolean equals(Object o) {
        if (!(o instanceof PotionEffect)) return false;
        PotionEffect e = (PotionEffect) o;
        return type == e.type && duration == e.duration && amplifier == e.amplifier;
    }

    @Override public int hashCode() { return Objects.hash(type, duration, amplifier); }

    @Override public String toString() { return type.getName() + ":" + duration + "t-x" + amplifier; }
}
