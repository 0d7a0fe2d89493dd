// Stand-in for the Bukkit API (org.bukkit.Color): an RGB colour.
package org.bukkit;

public final class Color {
    public static final Color ORANGE = new Color(0xFFA500);
    public static final Color YELLOW = new Color(0xFFFF00);
    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }

    public static Color fromRGB(int r, int g, int b) { return new Color((r << 16) | (g << 8) | b); }

    public int asRGB() { return rgb; }
}
