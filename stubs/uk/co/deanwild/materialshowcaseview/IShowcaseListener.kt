// Stand-in for the MaterialShowcaseView library's listener (the library is not served by a
// registry here): told when a showcase shows and when it is dismissed.
package uk.co.deanwild.materialshowcaseview

interface IShowcaseListener {
    fun onShowcaseDisplayed(showcaseView: MaterialShowcaseView)

    fun onShowcaseDismissed(showcaseView: MaterialShowcaseView)
}
