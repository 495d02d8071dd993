package errorstyle

import java.io.Serializable

/**
 * The look of the error screen, handed to ErrorStateActivity as the "error style" extra.
 */
class ErrorStateStyle : Serializable
