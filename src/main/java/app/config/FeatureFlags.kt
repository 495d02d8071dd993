/*
 * Exposes features.FeatureFlags under app.config by type alias.
 */
package app.config

typealias FeatureFlags = features.FeatureFlags
