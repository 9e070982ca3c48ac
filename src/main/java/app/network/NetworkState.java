/*
 * Immutable value that holds four network flags, with equality, hashing and text built from all
 * four. Two states are equal exactly when each of the four flags matches.
 */
package app.network;

public final class NetworkState {
    private final boolean connected;
    private final boolean metered;
    private final boolean notRoaming;
    private final boolean validated;

    /**
     * The argument order is connected, validated, metered, notRoaming, which differs from the
     * field order, so callers must follow this order.
     */
    public NetworkState(boolean connected, boolean validated, boolean metered, boolean notRoaming) {
        this.connected = connected;
        this.validated = validated;
        this.metered = metered;
        this.notRoaming = notRoaming;
    }

    public final boolean isConnected() {
        return this.connected;
    }

    public final boolean isMetered() {
        return this.metered;
    }

    public final boolean isNotRoaming() {
        return this.notRoaming;
    }

    public final boolean isValidated() {
        return this.validated;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NetworkState)) return false;

        NetworkState o = (NetworkState) other;
        return this.connected == o.connected
                && this.validated == o.validated
                && this.metered == o.metered
                && this.notRoaming == o.notRoaming;
    }

    @Override
    public int hashCode() {
        // Each flag becomes one base-31 digit, e.g. connected and validated only gives
        // ((1*31+1)*31+0)*31+0 = 30752.
        int h = (connected ? 1 : 0);
        h = h * 31 + (validated ? 1 : 0);
        h = h * 31 + (metered ? 1 : 0);
        h = h * 31 + (notRoaming ? 1 : 0);
        return h;
    }

    @Override
    public String toString() {
        return "NetworkState(isConnected=" + connected +
                ", isValidated=" + validated +
                ", isMetered=" + metered +
                ", isNotRoaming=" + notRoaming + ")";
    }
}
