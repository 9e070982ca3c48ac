package yo.lib.mp.model

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/** What the licence check reads of the billing side: the subscription state and its changes. */
interface IBillingModel {
    var hasUserTriedIntroductorySubscription: Boolean
    var isUnlimitedSubscribed: Boolean
    var isUnlockedForPeople: Boolean
    var onSubscriptionChange: Signal<Event>
}
