/*
 * Mutable holder for one season's landscape: a source URL, a mask URL and a horizon level, plus a
 * toString that quotes both URLs.
 */
package yo.lib.gl.stage.landscape;

public final class LandscapeSeasonInfo {
    /**
     * Starts at -1 rather than 0 and keeps that value until setHorizonLevel is called.
     */
    private int horizonLevel = -1;

    private String maskUrl;

    private String sourceUrl;

    public final int getHorizonLevel() {
        return this.horizonLevel;
    }

    public final String getMaskUrl() {
        return this.maskUrl;
    }

    public final String getSourceUrl() {
        return this.sourceUrl;
    }

    public final void setHorizonLevel(int horizonLevel) {
        this.horizonLevel = horizonLevel;
    }

    public final void setMaskUrl(String maskUrl) {
        this.maskUrl = maskUrl;
    }

    public final void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    @Override
    public String toString() {
        // A URL that was never set prints as null inside the quotes.
        return "sourceUrl: \"" + this.sourceUrl + "\", maskUrl: \"" + this.maskUrl + "\", horizonLevel=" + this.horizonLevel;
    }
}
