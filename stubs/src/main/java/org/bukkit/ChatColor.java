// Stand-in for the Bukkit API (org.bukkit.ChatColor) for running AlphaAC without a Minecraft server.
package org.bukkit;

import java.util.regex.Pattern;

/** Colour codes: the section sign followed by one of 0-9, a-f, k-o, r, x. */
public final class ChatColor {
    private static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789abcdefklmnorx";
    private static final Pattern STRIP = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");

    private ChatColor() { }

    /** Turns altColorChar followed by a valid code into the section sign and that code. */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] b = text.toCharArray();
        for (int i = 0; i < b.length - 1; i++) {
            if (b[i] == altColorChar && CODES.indexOf(Character.toLowerCase(b[i + 1])) >= 0) {
                b[i] = COLOR_CHAR;
                b[i + 1] = Character.toLowerCase(b[i + 1]);
            }
        }
        return new String(b);
    }

    public static String stripColor(String input) {
        return input == null ? null : STRIP.matcher(input).replaceAll("");
    }
}
