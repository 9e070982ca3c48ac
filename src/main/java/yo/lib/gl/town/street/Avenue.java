/*
 * Models an avenue as a straight road segment between two end points, each end with its own width,
 * plus an optional list of street locations. The end coordinates go to the Road superclass through
 * the constructor. getXForZ uses them to interpolate the avenue's x at a given z, either on the
 * centre line or shifted a quarter of the local width to one side.
 */
package yo.lib.gl.town.street;

import java.util.List;

public final class Avenue extends Road {
    private float width1;
    private float width2;
    /**
     * Null until setPois is called; the setter and getter pass the list reference straight through
     * without copying.
     */
    private List<StreetLocation> pois;

    public Avenue(float x1, float z1, float width1, float width2, float x2, float z2) {
        super(x1, z1, x2, z2);
        this.width1 = width1;
        this.width2 = width2;
    }

    /**
     * Passes -1 as the position, which matches neither 3 nor 4, so the result lies on the
     * unshifted centre line.
     */
    public final float getXForZ(float z) {
        return this.getXForZ(z, -1);
    }

    /**
     * The locals named width1 and width2 hold the x values at the two ends, not widths: pos 3 adds
     * a quarter of each end's width, pos 4 subtracts it, and any other value keeps x1 and x2. The
     * result is linear in z and needs z1 and z2 to differ. Example: x1 0, z1 0, x2 100, z2 200,
     * widths 40 and 80, pos 3 gives ends 10 and 120, so z 100 yields 10 + 100 * 110 / 200 = 65.
     */
    public final float getXForZ(float z, int pos) {
        float width1;
        float width2;
        boolean addOffset;
        if (pos == 3) {
            addOffset = true;
        } else {
            addOffset = false;
        }

        if (addOffset) {
            width1 = this.x1 + this.width1 / (float)4;
            width2 = this.x2 + this.width2 / (float)4;
        } else {
            byte subtractOffset;
            if (pos == 4) {
                subtractOffset = 1;
            } else {
                subtractOffset = 0;
            }

            if (subtractOffset != 0) {
                width1 = this.x1 - this.width1 / (float)4;
                width2 = this.x2 - this.width2 / (float)4;
            } else {
                width1 = this.x1;
                width2 = this.x2;
            }
        }

        return width1 + (z - this.z1) * (width2 - width1) / (this.z2 - this.z1);
    }

    public final List<StreetLocation> getPois() {
        return this.pois;
    }

    public final float getWidth1() {
        return this.width1;
    }

    public final float getWidth2() {
        return this.width2;
    }

    public final void setPois(List<StreetLocation> pois) {
        this.pois = pois;
    }

    public final void setWidth1(float width1) {
        this.width1 = width1;
    }

    public final void setWidth2(float width2) {
        this.width2 = width2;
    }
}
