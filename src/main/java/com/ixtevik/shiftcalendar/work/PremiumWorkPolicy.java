package com.ixtevik.shiftcalendar.work;

/** Which days count as Friday or holiday work (premium pay days, not a pay tier). */
public final class PremiumWorkPolicy {
    private PremiumWorkPolicy() {
    }

    /**
     * True when the day's own shift (after a swap) is work that is not cancelled by a full-day
     * rest or leave. Overtime alone does not make the day eligible.
     */
    public static boolean scheduledPremiumDayEligible(DayWorkResolver.State state) {
        return state != null && state.hasBaseWork();
    }
}
