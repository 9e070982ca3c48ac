/*
 * Keeps ad-related user state in the shared YoModel settings store: a GDPR consent string and two
 * timestamps. The timestamps are saved as formatted text through TimeFormat and read back as longs
 * via TimeFormat.parse. The private constructor makes INSTANCE the only access point.
 */
package yo.lib.mp.model.options;

import app.sound.TimeFormat;

import yo.lib.mp.model.YoModel;


public final class AdsSettings {
    public static final AdsSettings INSTANCE = new AdsSettings();

    private AdsSettings() {
    }

    public final String getGdprConsentStatus() {
        return YoModel.getSettings().getString("gdprConsentStatus", null);
    }

    /**
     * A null argument removes the key instead of storing null, so the getter then falls back to
     * its null default.
     */
    public final void setGdprConsentStatus(String str) {
        if (str != null) {
            YoModel.getSettings().setString("gdprConsentStatus", str);
        } else {
            YoModel.getSettings().remove("gdprConsentStatus");
        }
    }

    public final long getPsiDisplayTimestamp() {
        return TimeFormat.parse(YoModel.getSettings().getString("psiDisplayTimestamp", null));
    }

    public final void timestampPsiDisplay() {
        // Formats the current time; if formatting yields null the method throws before writing, so
        // any earlier timestamp stays in place.
        String formatTimestamp = TimeFormat.format(TimeFormat.now());
        if (formatTimestamp == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        YoModel.getSettings().setString("psiDisplayTimestamp", formatTimestamp);
    }

    public final long getPsiBuyUnlimitedTimestamp() {
        return TimeFormat.parse(YoModel.getSettings().getString("psiBuyUnlimitedTimestamp", null));
    }

    public final void timestampPsiBuyUnlimited() {
        String formatTimestamp = TimeFormat.format(TimeFormat.now());
        if (formatTimestamp == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        YoModel.getSettings().setString("psiBuyUnlimitedTimestamp", formatTimestamp);
    }
}
