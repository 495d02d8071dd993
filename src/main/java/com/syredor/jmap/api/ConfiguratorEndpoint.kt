/*
 * Retrofit GET that fetches a Configurator from the full URL each caller passes.
 */
package com.syredor.jmap.api

import com.syredor.jmap.models.core.Configurator
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

interface ConfiguratorEndpoint {
  @GET
  fun getConfigurator(@Url url: String): Call<Configurator>
}
