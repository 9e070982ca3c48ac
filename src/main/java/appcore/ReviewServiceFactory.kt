package appcore

/**
 * Makes the store's in-app review service (YoHost.reviewServiceFactory).
 */
class ReviewServiceFactory {
    fun create(): AppReviewService = PlayReviewService()
}
