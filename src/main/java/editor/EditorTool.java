/*
 * Lists the editor tools, each tied to a fixed short string code that getCode returns.
 */
package editor;

public enum EditorTool {
    ERASER_CHOICE("choice"),
    SKY_EDITOR("editor"),
    HORIZON_LEVEL("level"),
    OUTLINE("outline"),
    ROTATE("rotate"),
    CROP("crop"),
    PROPERTIES("props");

    private final String code;

    EditorTool(String code) {
        this.code = code;
    }

    public final String getCode() {
        return this.code;
    }
}
