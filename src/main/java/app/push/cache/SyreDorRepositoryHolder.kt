/*
 * Holds one AccountRepository in a read-only property.
 */
package app.push.cache

class SyreDorRepositoryHolder(
    val syreDorRepository: app.account.AccountRepository,
)
