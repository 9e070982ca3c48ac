/*
 * A preview fragment that passes its name to the base and switches into crop mode.
 */
package app.landscape2;

public final class CropFragment extends PreviewFragment {

    public CropFragment() {
        super("CropFragment");
        this.setMode(Mode.MODE_CROP);
    }
}
