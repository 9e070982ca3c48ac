/*
 * Two boolean queries about an ad: whether it can show and whether it completed.
 */
package app.ads;

public interface AdOptions {

    boolean isShowable();

    boolean isCompleted();
}
