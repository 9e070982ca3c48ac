package rs.lib.mp.file

/**
 * A file download into a folder: what LandscapeServer.createFileDownloadTask builds.
 */
typealias FileDownloadTask = FileDownloadClientTask
