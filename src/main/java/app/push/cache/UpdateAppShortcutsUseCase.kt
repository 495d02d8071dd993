/*
 * Syncs the launcher's shortcuts with the users in settings. When there are two or more users, it
 * replaces all dynamic shortcuts with one per user. Each shortcut uses the user id as its id, and
 * its intent opens the web view for that user. With fewer than two users, it only clears the
 * dynamic shortcuts. Pinned shortcuts are always checked afterwards: those whose id is no longer a
 * known user are disabled, and the rest are enabled.
 */
package app.push.cache

import android.content.Context
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import app.settings.AppSettings
import com.syredor.jmap.models.core.UserId
import inject.MoshiProvider
import app.webview.WebViewIntents
import app.usecase.Predicate

class UpdateAppShortcutsUseCase(
    val context: Context,
    val preferenceStore: MoshiProvider<AppSettings>,
    val getAppShortcutIconUseCase: MoshiProvider<NotificationIconProvider>,
) : Predicate<Unit> {
    override fun invoke(params: Unit) {
        with(context.getSystemService(Context.SHORTCUT_SERVICE) as ShortcutManager) {
            val userNames = preferenceStore.get().getUserSettingsMap()
            // A single user gets no switcher, so the dynamic shortcuts are removed. That user's
            // pinned shortcuts are still enabled below.
            if (userNames.size < 2) {
                removeAllDynamicShortcuts()
            } else {
                // Clears the old set first, so shortcuts of users who have since been removed
                // don't linger.
                removeAllDynamicShortcuts()
                val shortcutInfoList = userNames.map { (userId, userName) ->
                    ShortcutInfo.Builder(context, userId.rawValue)
                        .setShortLabel(
                            if (userName.isEmpty()) {
                                " "
                            } else {
                                // An empty name is replaced by " " above, because a shortcut's
                                // short label must not be empty.
                                userName
                            }
                        )
                        .setIntent(
                            WebViewIntents.newIntent(context).apply {
                                // The action and extra tell the opened activity which user to
                                // switch to. The extra holds the same raw id that serves as the
                                // shortcut id.
                                action = "com.syredor.core.mainActivity.INTENT_OPEN_USER"
                                putExtra("com.syredor.core.mainActivity.EXTRA_USER_ID", userId.rawValue)
                            }
                        )
                        .setIcon(getAppShortcutIconUseCase.get().provide(userId))
                        .build()
                }
                setDynamicShortcuts(shortcutInfoList)
            }
            // Pinned shortcuts can't be removed by the app, so those for removed users are
            // disabled with a message. If that user logs in again, the shortcut is enabled again.
            pinnedShortcuts.forEach {
                if (!userNames.containsKey(UserId(it.id))) {
                    disableShortcuts(
                        listOf(it.id),
                        "This user is not logged in"
                    )
                } else {
                    enableShortcuts(listOf(it.id))
                }
            }
        }
    }
}
