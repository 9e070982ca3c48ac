package kernel

/**
 * The thread controllers under the name the photo landscape view imports: platform.Threads
 * (main() and current()).
 */
typealias Threads = platform.Threads
