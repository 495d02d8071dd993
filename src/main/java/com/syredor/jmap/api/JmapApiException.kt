package com.syredor.jmap.api

import java.io.IOException

import okhttp3.ResponseBody

/**
 * The message carries the error body, read without consuming it, so it can be read again.
 */
class JmapApiException(val returnCode: Int, val emptyResponse: Boolean, returnMessage: String,
                       val returnErrorBody: ResponseBody?) :
    IOException(if (returnErrorBody == null)
        "Got empty response. $returnCode $returnMessage" else
        "Got error $returnCode $returnMessage:\n${returnErrorBody.source().peek().readUtf8()}")
{

}
