package core

/**
 * The platform's context as the shared (platform-free) code holds it; each platform subclasses it
 * with what it needs (Android: common.AndroidContext).
 */
abstract class MpContext
