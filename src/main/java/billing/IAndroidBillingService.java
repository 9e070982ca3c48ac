package billing;

/**
 * The store's billing on Android: the billing host, with the store client's debug log switch.
 */
public interface IAndroidBillingService extends Host {
    void setDebug(boolean debug);
}
