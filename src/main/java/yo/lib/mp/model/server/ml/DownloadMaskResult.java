/*
 * Carries either a downloaded mask's bytes or a task status, each set through its own setter.
 */
package yo.lib.mp.model.server.ml;

public final class DownloadMaskResult {
    private byte[] maskBytes;
    private SkyMaskInferenceTaskStatus taskStatus;

    public final byte[] getMaskBytes() {
        return this.maskBytes;
    }

    public final SkyMaskInferenceTaskStatus getTaskStatus() {
        return this.taskStatus;
    }

    public final void setMaskBytes(byte[] maskBytes) {
        this.maskBytes = maskBytes;
    }

    public final void setTaskStatus(SkyMaskInferenceTaskStatus taskStatus) {
        this.taskStatus = taskStatus;
    }

    /**
     * Picks the first non-null field: mask bytes win over status, so a 1024-byte mask gives
     * "maskBytes size 1024" even when a status is also set. With neither field set, Object's
     * default text is returned.
     */
    @Override
    public String toString() {
        byte[] maskBytes = this.maskBytes;
        if (maskBytes != null) {
            return "maskBytes size " + maskBytes.length;
        }

        SkyMaskInferenceTaskStatus taskStatus = this.taskStatus;
        if (taskStatus != null) {
            return taskStatus.toString();
        }

        return super.toString();
    }
}
