/*
 * Carries the session and cookie string that LogInUseCase reads.
 */
package app.push.cache

import com.syredor.app.data.domain.models.Session

data class LogInUseCaseParams(
    val session: Session,
    val cookies: String,
)
