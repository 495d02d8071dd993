/*
 * Holds the application instance that the providers read their Context from.
 */
package app.di

import com.syredor.app.application.SyredorApplication

class ApplicationHolder(val app: SyredorApplication)
