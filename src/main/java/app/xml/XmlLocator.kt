package app.xml

/**
 * Points at an XML document that a platform service can load, such as the remote config defaults.
 */
interface XmlLocator
