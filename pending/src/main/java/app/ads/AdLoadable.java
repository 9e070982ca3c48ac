package app.ads;

/**
 * An ad that reports readiness and loading; events go to a SceneContext.
 */
public interface AdLoadable {

    boolean isReady();

    void setListener(SceneContext callbacks);

    boolean isLoading();
}
