/*
 * Pairs a URL string with a directory path, both read-only.
 */
package rs.lib.mp.file

class UrlAndDir(val url: String, val dir: FilePath)
