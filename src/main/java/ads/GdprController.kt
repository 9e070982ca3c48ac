package ads

import rs.lib.mp.task.Task

/**
 * The user's consent to personalised ads (GDPR): whether it must be asked, and whether it was
 * given.
 */
interface GdprController {
    fun isConsentRequired(): Boolean

    fun isConsentGiven(): Boolean

    fun isPersonalizedAdsAllowed(): Boolean

    fun canShowPersonalizedAds(): Boolean = isPersonalizedAdsAllowed()

    /**
     * Starts reading the consent state that the user gave before.
     */
    fun prepare()

    /**
     * A task that finishes once the consent state is known.
     */
    fun createTask(): Task
}
