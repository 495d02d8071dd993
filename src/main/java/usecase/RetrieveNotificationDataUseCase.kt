package usecase

/** Reads the notifications cached for a user, through the account repository it holds. */
typealias RetrieveNotificationDataUseCase = app.push.cache.SyreDorRepositoryHolder
