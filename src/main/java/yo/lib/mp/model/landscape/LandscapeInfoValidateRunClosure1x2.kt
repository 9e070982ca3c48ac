/*
 * Copies sentInfo into the owner's main info and flags the resulting delta as a thread copy so it
 * is not sent back.
 */
package yo.lib.mp.model.landscape

class LandscapeInfoValidateRunClosure1x2(
    private val owner: LandscapeInfo,
    val sentInfo: LandscapeInfo,
) : () -> Unit {


    override fun invoke() {
        owner.mainInfo.setContent(sentInfo)
        owner.mainInfo.delta?.isThreadCopy = true
    }
}
