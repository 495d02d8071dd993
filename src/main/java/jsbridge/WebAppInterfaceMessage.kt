package jsbridge

/** A script for the page with the callback that receives its result. */
typealias WebAppInterfaceMessage = app.bridge.KeyedHandler
