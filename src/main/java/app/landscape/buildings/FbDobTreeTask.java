package app.landscape.buildings;

import app.dragonbones.core.FbDisplayObject;
import rs.lib.mp.task.Task;

/**
 * Loads one FlatBuffers file; when it finishes, mpObject is the object read and result its data.
 */
public abstract class FbDobTreeTask extends Task {
    private FbDisplayObject mpObject;
    private Object result;

    public FbDisplayObject getMpObject() {
        return mpObject;
    }

    public void setMpObject(FbDisplayObject value) {
        mpObject = value;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object value) {
        result = value;
    }
}
