package inference;

import app.stream.StreamProvider;
import rs.lib.mp.RsError;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task;
import yo.lib.mp.model.server.ml.InferenceTaskParams;
import yo.lib.mp.model.server.ml.SkyMaskInferenceServerTask;
import yo.lib.mp.model.server.ml.SkyMaskInferenceTaskStatus;

/**
 * The sky mask of a photo from the inference server. Made from a photo, it prepares the photo
 * (shrunk, turned upright, as JPEG) and uploads it; made from an earlier task's params, it fetches
 * that task's mask again. It ends with the mask bytes as its result, or with the server's error.
 */
public class InferenceTask extends CompositeTask {
    /** The longer side of the photo sent to the server, in pixels. */
    private static final int PHOTO_MAX_SIZE = 1024;

    private PhotoPreparationTask preparationTask;
    private SkyMaskInferenceServerTask serverTask;

    public InferenceTask(StreamProvider streamProvider) {
        preparationTask = new PhotoPreparationTask(streamProvider, PHOTO_MAX_SIZE);
        add(preparationTask);
    }

    public InferenceTask(InferenceTaskParams params) {
        serverTask = new SkyMaskInferenceServerTask(params);
        add(serverTask);
    }

    @Override
    protected void doChildFinish(Task childTask) {
        if (childTask != preparationTask) return;
        byte[] bytes = preparationTask.getResultBytes();
        if (bytes == null) {
            errorFinish(new RsError("error", "Photo not read"));
            return;
        }
        serverTask = new SkyMaskInferenceServerTask(bytes);
        add(serverTask);
    }

    /** The mask as the server sent it, null until it came. */
    public byte[] getMaskBytes() {
        return serverTask == null ? null : serverTask.getMask();
    }

    public byte[] getResult() {
        return getMaskBytes();
    }

    /** The server task's state, with the params to fetch its mask again; null before the upload. */
    public SkyMaskInferenceTaskStatus getStatus() {
        return serverTask == null ? null : serverTask.getInferenceTaskStatus();
    }

    public SkyMaskInferenceTaskStatus getTaskStatus() {
        return getStatus();
    }
}
