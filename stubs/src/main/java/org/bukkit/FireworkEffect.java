// Stand-in for the Bukkit API (org.bukkit.FireworkEffect): a firework burst built with its builder.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public final class FireworkEffect {
    public enum Type { BALL, BALL_LARGE, STAR, BURST, CREEPER }

    private final Type type;
    private final List<Color> colors;
    private final boolean flicker, trail;

    private FireworkEffect(Type type, List<Color> colors, boolean flicker, boolean trail) {
        this.type = type; this.colors = colors; this.flicker = flicker; this.trail = trail;
    }

    public Type getType() { return type; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private Type type = Type.BALL;
        private final List<Color> colors = new ArrayList<>();
        private boolean flicker, trail;

        public Builder with(Type t) { type = t; return this; }
        public Builder withColor(Color... c) { colors.addAll(List.of(c)); return this; }
        public Builder flicker(boolean f) { flicker = f; return this; }
        public Builder trail(boolean t) { trail = t; return this; }
        /**
         * Builds even with no colours, while Bukkit rejects an effect without any colour with
         * IllegalArgumentException.
         */
        public FireworkEffect build() { return new FireworkEffect(type, List.copyOf(colors), flicker, trail); }
    }
}
