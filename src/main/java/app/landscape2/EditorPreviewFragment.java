/*
 * Editor step that runs PreviewFragment in preview mode under its own log tag.
 */
package app.landscape2;

public class EditorPreviewFragment extends PreviewFragment {

    public EditorPreviewFragment() {
        super("EditorPreviewFragment");
        setMode(Mode.MODE_PREVIEW);
    }

}
