/*
 * Background task that copies the rows of the appdata file selectAll query, read from the options
 * database, into a list. The constructor binds it to the app's background dispatcher, and
 * getEntities hands out that same list, which stays empty until doRun has run.
 */
package yo.lib.mp.model.appdata;

import java.util.ArrayList;
import java.util.List;

import app.common.App;

import options.AppdataFileEntity;

import rs.lib.mp.task.CoroutineTask;

import yo.lib.mp.model.database.MpOptionsDatabaseAccess;

public final class LoadAppdataFileEntities extends CoroutineTask {
    private final List<AppdataFileEntity> entities;

    public LoadAppdataFileEntities() {
        super(App.INSTANCE.getBackgroundDispatcher());
        this.entities = new ArrayList<>();
    }

    @Override
    public void doRun() {
        // Rows are appended rather than replaced, so running doRun twice leaves each row in the
        // list twice.
        for (AppdataFileEntity entity : MpOptionsDatabaseAccess.INSTANCE.getDb().getAppdataFileQueries().selectAll().executeAsList()) {
            this.entities.add(entity);
        }
    }

    public final List<AppdataFileEntity> getEntities() {
        return this.entities;
    }
}
