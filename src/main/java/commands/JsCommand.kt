package commands

/** A script for the page with its result callback: the bridge's KeyedHandler. */
typealias JsCommand = app.bridge.KeyedHandler
