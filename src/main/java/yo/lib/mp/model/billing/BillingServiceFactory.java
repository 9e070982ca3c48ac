package yo.lib.mp.model.billing;

import billing.Host;

/**
 * Lets each platform supply its own billing Host implementation.
 */
abstract public class BillingServiceFactory {

    /**
     * Each call is expected to create a new Host. Callers should not assume a shared instance.
     */
    abstract public Host createBillingService();
}
