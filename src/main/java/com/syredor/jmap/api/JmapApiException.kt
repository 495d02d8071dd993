package com.syredor.jmap.api

import java.io.IOException

import okhttp3.ResponseBody

/**
 * Building the message calls string() on the error body, which consumes it, so it cannot be read
 * again.
 */
class JmapApiException(val returnCode: Int, val emptyResponse: Boolean, returnMessage: String,
                       val returnErrorBody: ResponseBody?) :
    IOException(if (returnErrorBody == null)
        "Got empty response. $returnCode $returnMessage" else
        "Got error $returnCode $returnMessage:\n${returnErrorBody.string()}")
{

}
