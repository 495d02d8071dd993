/*
 * AppComponentImpl is another name for app.di.AppComponent, not a separate implementing class.
 */
package di

typealias AppComponentImpl = app.di.AppComponent
