// Stand-in for Minecraft's Biome (class_1959), so the mod can build and run without the game.
package net.minecraft;

public class class_1959 {
    public static final class_1959 PLAINS = new class_1959(true, 0.8f);
    private final boolean precipitation;
    private final float temperature;

    public class_1959(boolean precipitation, float temperature) { this.precipitation = precipitation; this.temperature = temperature; }

    public class_1963 method_48162(class_2338 pos) {
        return !precipitation ? class_1963.field_9384 : temperature < 0.15f ? class_1963.SNOW : class_1963.RAIN;
    }

    /** Biome.Precipitation; field_9384 = none. */
    public enum class_1963 { field_9384, RAIN, SNOW }
}
