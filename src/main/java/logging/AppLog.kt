package logging

/** The app's logger under the name the upload progress uses. */
typealias AppLog = app.network.AppLogger
