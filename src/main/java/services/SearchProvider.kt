package services

/**
 * Location search; ServiceFactory.createSearchProvider gives the one in use.
 */
interface SearchProvider
