/*
 * Pairs a street index and an avenue index, both given at construction, with the matching Street
 * and Avenue objects. Those objects stay null until their setters are called, and nothing here
 * checks that they agree with the indices.
 */
package yo.lib.gl.town.street;

public final class Intersection {
    private int streetIndex;
    private int avenueIndex;
    private Street street;
    private Avenue avenue;

    public Intersection(int streetIndex, int avenueIndex) {
        this.streetIndex = streetIndex;
        this.avenueIndex = avenueIndex;
    }

    public final Avenue getAvenue() {
        return this.avenue;
    }

    public final int getAvenueIndex() {
        return this.avenueIndex;
    }

    public final Street getStreet() {
        return this.street;
    }

    public final int getStreetIndex() {
        return this.streetIndex;
    }

    public final void setAvenue(Avenue avenue) {
        this.avenue = avenue;
    }

    public final void setAvenueIndex(int avenueIndex) {
        this.avenueIndex = avenueIndex;
    }

    public final void setStreet(Street street) {
        this.street = street;
    }

    public final void setStreetIndex(int streetIndex) {
        this.streetIndex = streetIndex;
    }
}
