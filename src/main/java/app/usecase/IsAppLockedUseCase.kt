package app.usecase

typealias IsAppLockedUseCase = app.lock.LockedStateCheck
