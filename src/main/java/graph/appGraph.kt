/*
 * Companion extension that returns the running application, throwing NullPointerException if none
 * is set.
 */
package graph

import com.syredor.app.application.SyredorApplication

fun SyredorApplication.Companion.appGraph(): SyredorApplication = SyredorApplication.instance!!
