/*
 * Pairs the token and capabilities produced by CapabilitiesLoadTask.
 */
package yo.lib.mp.model.radar

data class CapabilitiesLoadTaskResult(var authenticationData: AuthenticationData?, var capabilities: Capabilities?)
