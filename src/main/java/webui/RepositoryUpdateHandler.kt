package webui

/**
 * What the main screen maps each new push token through (kind 1): the push config built from the
 * token goes to the page through setPushConfig.
 */
typealias RepositoryUpdateHandler = app.webview2.PushConfigCallback
