// Stand-in for the app store's billing client (Google Play Billing and the other stores' SDKs
// cannot be had here). It answers unpaid: the store lists no products and reports no purchases,
// and a purchase started with select() is never completed. Only a test's own call to
// setPurchasesForTest() makes it report purchases.
package billing;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.task.Task;

public class PlayBillingService implements IAndroidBillingService {
    private final Signal<Event> onChange = new Signal<>();
    private List<Purchase> purchases = new ArrayList<>();
    private boolean busy;
    private boolean debug;

    @Override
    public void setBusy(boolean isBusy) {
        busy = isBusy;
    }

    @Override
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Reads the store's purchases and products: here none, at once.
     */
    @Override
    public Task createLoadTask(boolean onlyVersions, ArrayList<String> skus) {
        return new Task() {
            @Override
            protected void doStart() {
                onChange.dispatch(new Event("change"));
                done();
            }
        };
    }

    @Override
    public List<Purchase> getPurchases() {
        return new ArrayList<>(purchases);
    }

    /**
     * The store page where the subscription to this product is managed.
     */
    @Override
    public String getValue(String sku) {
        return "https://play.google.com/store/account/subscriptions?sku=" + sku;
    }

    @Override
    public Signal<Event> getOnChange() {
        return onChange;
    }

    @Override
    public void select(String sku) {
    }

    @Override
    public List<LabeledItem> getLabeledItems() {
        return new ArrayList<>();
    }

    /**
     * The stand-in's store takes no requests: nothing is sent and nothing changes.
     */
    @Override
    public void sendRequest(String id) {
    }

    /**
     * For tests only: the purchases the store reports from now on.
     */
    public void setPurchasesForTest(List<Purchase> value) {
        purchases = new ArrayList<>(value);
        onChange.dispatch(new Event("change"));
    }
}
