/*
 * An IOException thrown by ProgressRequestBody when an upload is cancelled.
 */
package com.syredor.jmap.api

import java.io.IOException

class RequestCancelledException(message: String) : IOException(message)
