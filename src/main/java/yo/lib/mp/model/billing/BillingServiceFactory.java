package yo.lib.mp.model.billing;

import billing.Host;
import billing.PlayBillingService;

/**
 * Supplies the platform's billing Host implementation: here the store's billing stand-in, which
 * answers unpaid.
 */
public class BillingServiceFactory {

    /**
     * Each call is expected to create a new Host. Callers should not assume a shared instance.
     */
    public Host create() {
        return new PlayBillingService();
    }
}
