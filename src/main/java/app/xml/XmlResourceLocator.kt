package app.xml

import android.content.res.Resources

/**
 * An XML document held in the app's resources under the given id.
 */
class XmlResourceLocator(val resources: Resources, private val xmlResourceId: Int) : XmlLocator {
    fun getXmlResourceId(): Int = xmlResourceId
}
