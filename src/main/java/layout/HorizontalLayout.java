package layout;

/**
 * Places children left to right with a gap between them; align is the vertical placement.
 */
public class HorizontalLayout extends DebugLayout {
    public HorizontalLayout() {
        super(HORIZONTAL);
    }

    public void setVerticalAlign(int value) {
        setAlign(value);
    }
}
