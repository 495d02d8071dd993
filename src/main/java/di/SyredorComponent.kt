/*
 * SyredorComponent is another name for app.di.AppComponent, the same type as AppComponentImpl.
 */
package di

typealias SyredorComponent = app.di.AppComponent
