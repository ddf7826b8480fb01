/*
 * Holds a colour target profile: three-slot arrays of minimum, target and maximum saturation and
 * lightness, plus three weights that the getters read as population, saturation and luma. The
 * constructor fills defaults. The static block then builds the shared presets by overwriting only
 * some slots through the static setters. Each preset is a single shared instance whose arrays can
 * be changed, so a write into one changes it for every holder.
 */
package app.download;

public final class ColorPalette {
    /**
     * This runs before the static block, because static initializers execute in textual order. The
     * block then gives it lightness 0.55/0.74/1.0 and saturation 0.35/1.0/1.0.
     */
    public static final ColorPalette DEFAULT = new ColorPalette();
    public static final ColorPalette LIGHT_PRESET;
    
    public static final ColorPalette BRIGHT_PRESET;
    public static final ColorPalette DARK_PRESET;
    public static final ColorPalette MUTED_PRESET;
    
    public static final ColorPalette LIGHT_MUTED_PRESET;
    
    /**
     * Index 0 is the minimum, 1 the target and 2 the maximum. The final modifier fixes only the
     * array reference, not its contents.
     */
    public final float[] saturationTargets = new float[3];
    public final float[] lightnessTargets = new float[3];
    public final float[] weights = new float[3];
    
    public boolean enabled = true;

    public ColorPalette() {
        setDefaultTargets(saturationTargets);
        setDefaultTargets(lightnessTargets);
        setDefaultWeights();
    }

    public float getMinSaturation() {
        return saturationTargets[0];
    }
    public float getTargetSaturation() {
        return saturationTargets[1];
    }
    public float getMaxSaturation() {
        return saturationTargets[2];
    }

    public float getPopulationWeight() {
        return weights[0];
    }

    public float getSaturationWeight() {
        return weights[1];
    }

    public float getMaxLightness() {
        return lightnessTargets[2];
    }

    public boolean isEnabled() {
        return enabled;
    }
    static {
        setMinAndTargetLightness(DEFAULT);
        setMinAndTargetSaturation(DEFAULT);
        // Slots a setter skips keep the constructor defaults. LIGHT_PRESET ends with lightness
        // 0.3/0.5/0.7 and saturation 0.35/1.0/1.0. BRIGHT_PRESET ends with lightness 0.0/0.26/0.45
        // and saturation 0.35/1.0/1.0.
        LIGHT_PRESET = new ColorPalette();
        setLightnessTargets(LIGHT_PRESET);
        setMinAndTargetSaturation(LIGHT_PRESET);
        BRIGHT_PRESET = new ColorPalette();
        setTargetAndMaxLightness(BRIGHT_PRESET);
        setMinAndTargetSaturation(BRIGHT_PRESET);
        // DARK_PRESET gets lightness 0.55/0.74/1.0 and saturation 0.0/0.3/0.4. MUTED_PRESET gets
        // 0.3/0.5/0.7 with 0.0/0.3/0.4, and LIGHT_MUTED_PRESET gets 0.0/0.26/0.45 with
        // 0.0/0.3/0.4.
        DARK_PRESET = new ColorPalette();
        setMinAndTargetLightness(DARK_PRESET);
        setTargetAndMaxSaturation(DARK_PRESET);
        MUTED_PRESET = new ColorPalette();
        setLightnessTargets(MUTED_PRESET);
        setTargetAndMaxSaturation(MUTED_PRESET);
        LIGHT_MUTED_PRESET = new ColorPalette();
        setTargetAndMaxLightness(LIGHT_MUTED_PRESET);
        setTargetAndMaxSaturation(LIGHT_MUTED_PRESET);
    }
    public static void setMinAndTargetLightness(ColorPalette palette) {
        palette.lightnessTargets[0] = 0.55f;
        palette.lightnessTargets[1] = 0.74f;
    }

    public static void setTargetAndMaxSaturation(ColorPalette palette) {
        palette.saturationTargets[1] = 0.3f;
        palette.saturationTargets[2] = 0.4f;
    }

    public static void setTargetAndMaxLightness(ColorPalette palette) {
        palette.lightnessTargets[1] = 0.26f;
        palette.lightnessTargets[2] = 0.45f;
    }

    public static void setMinAndTargetSaturation(ColorPalette palette) {
        palette.saturationTargets[0] = 0.35f;
        palette.saturationTargets[1] = 1.0f;
    }

    public static void setLightnessTargets(ColorPalette palette) {
        palette.lightnessTargets[0] = 0.3f;
        palette.lightnessTargets[1] = 0.5f;
        palette.lightnessTargets[2] = 0.7f;
    }

    public static void setDefaultTargets(float[] targets) {
        targets[0] = 0.0f;
        targets[1] = 0.5f;
        targets[2] = 1.0f;
    }

    public final void setDefaultWeights() {
        this.weights[0] = 0.24f;
        this.weights[1] = 0.52f;
        this.weights[2] = 0.24f;
    }

    /**
     * Rescales only the positive weights so that they sum to 1. Zero or negative weights stay as
     * they are, and nothing changes when no weight is positive. Example: {1, -1, 3} sums to 4 and
     * becomes {0.25, -1, 0.75}.
     */
    public void normalizeWeights() {
        float sum = 0.0f;
        for (float weight : this.weights) {
            if (weight > 0.0f) {
                sum += weight;
            }
        }
        if (sum != 0.0f) {
            for (int i = 0; i < this.weights.length; i++) {
                if (this.weights[i] > 0.0f) {
                    this.weights[i] = this.weights[i] / sum;
                }
            }
        }
    }

    public float getMinLightness() {
        return lightnessTargets[0];
    }

    public float getTargetLightness() {
        return lightnessTargets[1];
    }

    public float getLumaWeight() {
        return weights[2];
    }
}
