package rs.lib.mp.task;

import app.common.App;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Base of the tasks that load a resource (textures, files). Its steps run as child tasks, and it
 * finishes when they have finished.
 */
public abstract class LoaderTask extends CompositeTask {

    /**
     * Runs block on a background coroutine as a child task of this one.
     */
    public CoroutineTask startNewCoroutineTask(Function0<Unit> block) {
        CoroutineTask task = new CoroutineTask(App.INSTANCE.getBackgroundDispatcher()) {
            @Override
            public void doRun() {
                block.invoke();
            }
        };
        task.setName(getName() + ".coroutine");
        add(task);
        return task;
    }

    /**
     * A loader without steps of its own runs again from its start.
     */
    @Override
    protected void doRetry(boolean manual) {
        if (getChildren().isEmpty()) {
            doStart();
            return;
        }
        super.doRetry(manual);
    }
}
