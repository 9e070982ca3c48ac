/*
 * FeatureFlags as it is, overriding none of the interface's members.
 */
package app.host

import runtime.FeatureFlags

class DefaultFeatureFlags : FeatureFlags
