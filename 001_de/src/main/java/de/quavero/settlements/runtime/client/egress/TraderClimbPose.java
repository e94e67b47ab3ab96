package de.quavero.settlements.runtime.client.egress;

/// Decides when a trader is shown climbing and computes its limb pitches.
public final class TraderClimbPose {
    public static final String TRADER_NAME_KEY = "entity.b7_settlements.trader";
    private static final double MIN_UPWARD_STEP = 0.0001D;
    private static final double MAX_UPWARD_STEP = 0.5D;

    private TraderClimbPose() {
    }

    /// A trader needs both disabled AI and the trader translation key.
    public static boolean isTrader(boolean noAi, String translationKey) {
        return noAi && TRADER_NAME_KEY.equals(translationKey);
    }

    public static boolean isClimbing(
            boolean noAi,
            String translationKey,
            boolean onClimbable,
            double upwardStep) {
        // Only upward steps above 0.0001 and up to 0.5 count. Standing still, tiny jitter, NaN and
        // larger jumps are not shown as climbing.
        return isTrader(noAi, translationKey)
                && onClimbable
                && Double.isFinite(upwardStep)
                && upwardStep > MIN_UPWARD_STEP
                && upwardStep <= MAX_UPWARD_STEP;
    }

    public static float swing(float ageInTicks) {
        // The result stays within -1 to 1 with a period of about 9.7 ticks. A non-finite age gives
        // 0, which is the neutral pose.
        return Float.isFinite(ageInTicks) ? (float) Math.sin(ageInTicks * 0.65D) : 0F;
    }

    /// Arms are raised with a small sway driven by the climb swing.
    public static float armPitch(float swing) {
        // Arm pitch ranges from -1.15 to -0.95.
        return -1.05F + 0.10F * swing;
    }

    public static float legPitch(float swing) {
        // Leg pitch ranges from -0.22 to 0.42.
        return 0.10F + 0.32F * swing;
    }
}
