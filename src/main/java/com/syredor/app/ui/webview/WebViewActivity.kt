/*
 * Hosts the web app in one web view and connects it to native code. onCreate injects dependencies
 * before the base class starts, builds the web view with its clients and a JavaScript interface,
 * subscribes handlers to the interface's and view model's event streams, and loads the launch
 * page. handleIntent turns incoming intents (notification taps, shares, mailto links, calendar
 * files, sign-in redirects) into account switches, script commands pushed onto the view model's
 * jsCommands, or a composer request. Subscriptions go into disposables and the client's own
 * composite, and onDestroy releases both. onResume clears a pending lock, and when a signed-in
 * session exists it runs handleIntent again.
 */
package com.syredor.app.ui.webview

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ContextMenu
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import app.ApplicationHolder
import calendar.CalendarFileImport
import com.syredor.app.R
import com.syredor.app.data.domain.notifications.Event
import com.syredor.app.data.domain.notifications.MessageId
import com.syredor.app.domain.mailto.model.JsonAttachment
import com.syredor.app.domain.mailto.model.MailToLink
import com.syredor.app.ui.webview.javascript.Action
import com.syredor.jmap.models.calendar.CalendarEventId
import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.core.Credentials
import com.syredor.jmap.models.core.UserId
import com.syredor.jmap.models.core.minAndroidVersion
import com.syredor.jmap.models.email.EmailId
import com.syredor.jmap.models.email.MailBoxRole
import com.syredor.jmap.models.email.ThreadId
import com.squareup.moshi.Moshi
import contracts.ResultContract
import app.network.AppLogger
import core.EndpointEvent
import core.LogLevel
import app.network.PushTaskLambda
import core.ScreenViewEvent
import core.ServiceStatus
import app.network.UnexpectedError
import dagger.internal.DoubleCheck
import app.account.AccountRepository
import app.settings.AppSettings
import di.AppComponentImpl
import bb.ActionCallback
import bb.JsDispatcher
import files.SharedFile
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import jsbridge.GoMailboxArgs
import app.bridge.WebAppInterface
import app.di.MoshiProvider
import jsbridge.WebAppInterfaceMessage
import app.webview.WebViewState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import app.lock2.LockScreenActivity
import notifications.NotificationIntents
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import rx.ConsumerAdapter
import navigation.BackPressHandler
import rx.FunctionAdapter
import rx.ObserverAdapter
import scopes.ScopeLauncher
import support.ActivityHelper
import tasks.ViewModelTask
import theme.ThemeUtils
import app.util3.AppUtils
import com.syredor.app.BuildConfig
import com.syredor.app.ui.webview.javascript.UploadFile
import app.network2.ContentUriRequestBody
import app.network2.ContentUriSizer
import app.webview2.BridgeCoroutine
import com.syredor.jmap.api.ProgressRequestBody
import okhttp3.MediaType.Companion.toMediaType
import util.Extensions
import util.UrlHelpers
import app.webauthn.WebAuthnBridge
import app.webview3.BrowserWebViewClient
import webclient.JsBridgeViewModel
import webclient.PageEventListener
import app.webview2.ActivityResultHandler
import app.webview2.BackNavigationCallback
import webui.CallbackAdapter
import webui.ChromeWebView
import app.webview2.ContextMenuBuilder
import app.webview2.GeoMenuItemListener
import app.webview2.ImagePasteHandler
import webui.JsResultCallback
import app.webview2.LinkMenuItemListener
import webui.RepositoryUpdateHandler
import app.webview2.SharedFileCollector
import app.webview2.WebViewActionHandler
import app.webview2.WebViewChromeClient
import app.webview2.WebViewEventHandler
import webui.WebViewModel

@SuppressLint("GoogleAppIndexingApiWarning")
class WebViewActivity : LockScreenActivity() {

    /**
     * Assigned in onCreate from the component's Moshi provider. uploadFile uses it to serialise
     * progress arguments, and onCreate casts it to MoshiProvider for the JavaScript interface.
     */
    lateinit var moshi: dagger.Lazy<Moshi>

    /**
     * Assigned in onCreate before super.onCreate. Read for the fallback app URL, the active
     * endpoint when filtering context menus, the WebAuthn bridge and the push task run at first
     * creation.
     */
    lateinit var repository: dagger.Lazy<AccountRepository>

    /**
     * Stays null when creating the web view throws in onCreate. Outside that creation block, every
     * use goes through a safe call, an early return or a comparison, so the screen keeps running
     * without a view.
     */
    var webView: ChromeWebView? = null
    /**
     * Assigned only inside the block that runs when the web view exists. That is why onCreate's
     * page load and onDestroy both check isInitialized first.
     */
    lateinit var webViewClient: BrowserWebViewClient
    lateinit var viewModel: WebViewModel
    val storageUtils by lazy { AppStorageStats(this) }
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    lateinit var backPressHandler: BackPressHandler
    /**
     * A WebViewState created near the end of onCreate. A handler is added to its observer list
     * there, and onDestroy clears the list.
     */
    lateinit var keyboardHeightProvider: WebViewState
    /**
     * Cleared when the sign-in redirect arrives in handleIntent. If it is still true at onResume,
     * the view model gets a null WebAuthn result.
     */
    var webauthnAborted = false
    /**
     * Registered in onCreate before super.onCreate. deviceSettingsResult exposes the same launcher
     * typed for intents.
     */
    lateinit var uploadPickerLauncher: ActivityResultLauncher<Any?>
    lateinit var activityHelper: ActivityHelper
    /**
     * Set first thing in onCreate from the component's settings provider, so appSettings is usable
     * from then on.
     */
    lateinit var settingsLazy: dagger.Lazy<AppSettings>

    /** The app settings: what the settings provider hands out. */
    val appSettings: dagger.Lazy<AppSettings> get() = settingsLazy

    /**
     * Reads the name, type and size of files shared in as content URIs.
     */
    val contentFileHelper by lazy { ContentUriSizer(this) }

    /**
     * Collects the activity's own Rx subscriptions and is disposed last in onDestroy. Some
     * subscriptions go to the client's or the view model's composites instead.
     */
    val disposables: CompositeDisposable by lazy { CompositeDisposable() }

    /** The scope of this screen's coroutines: the base class's activity scope. */
    val coroutineScope get() = activityScope()

    /** The launchers the handlers start by what they are for. */
    @Suppress("UNCHECKED_CAST")
    val deviceSettingsResult get() = uploadPickerLauncher as ActivityResultLauncher<Intent>
    /**
     * Both getters cast existing launchers with unchecked casts. Generics are erased, so the cast
     * itself never fails, and whatever is passed to launch reaches the launcher's original
     * ResultContract unchanged.
     */
    @Suppress("UNCHECKED_CAST")
    val notificationPermissionLauncher get() = documentPickerLauncher as ActivityResultLauncher<String>

    /** Closes this screen without locking the app. */
    fun closeScreen() = finishSkippingLock()

    /**
     * Posted with a 5 second delay from onPause when the view model asks to keep the page alive.
     * onResume removes it, so returning within that time leaves the content visible.
     */
    val hideContentRunnable = Runnable {
        findViewById<View>(R.id.content_view).visibility = View.INVISIBLE
    }

    /**
     * Registered as a field initializer, which happens before the activity is started, as
     * registerForActivityResult requires. The launcher registered in onCreate also comes before
     * super.onCreate for the same reason.
     */
    val filePickerLauncher = registerForActivityResult(ResultContract(0), ActivityResultHandler(this, 2))

    val documentPickerLauncher = registerForActivityResult(ResultContract(2), ActivityResultHandler(this, 0))

    /**
     * The padding below is in pixels, because setPadding takes pixels. It is applied to the left,
     * top and right of a context menu header, with no bottom padding.
     */
    companion object {
        /**
         * Padding around the text of a context menu header.
         */
        val padding by lazy { 11 }

        /**
         * Reads [key] from [bundle] as a single string, a string array or a string list.
         */
        @JvmStatic
        fun getExtraAsList(bundle: Bundle, key: String): List<String>? {
            // Tries the three shapes in order, and the first one present wins. A single string
            // such as "x" becomes ["x"]. An array is wrapped as a list, and a string list is
            // returned as is. When the key holds none of these, the result is null.
            bundle.getString(key)?.let { return listOf(it) }
            bundle.getStringArray(key)?.let { return it.asList() }
            return bundle.getStringArrayList(key)
        }

        /**
         * An explicit intent for this screen; callers set the action and extras.
         */
        @JvmStatic
        fun createLaunchIntent(context: Context): Intent = Intent(context, WebViewActivity::class.java)

        /**
         * Opens the inbox of [userId] (the current account when null), dismissing the
         * notification of the encrypted message [messageId] when one is given.
         */
        @JvmStatic
        fun createIntent(context: Context, messageId: MessageId? = null, userId: UserId? = null): Intent =
            createLaunchIntent(context).apply {
                // This action is matched by the inbox branch of handleIntent.
                action = "com.syredor.core.mainActivity.INTENT_OPEN_INBOX"
                // Extras are added only when given. Without a user id, handleIntent opens the
                // inbox of whichever account is current and switches nothing.
                userId?.let { putExtra("com.syredor.core.mainActivity.EXTRA_USER_ID", it.rawValue) }
                messageId?.let { putExtra("com.syredor.core.mainActivity.EXTRA_ENCRYPTED_MESSAGE_ID", it.rawValue) }
            }
    }

    /**
     * Called through a ContextMenuBuilder for geo hits and for anchors whose URL starts with
     * "geo:". The header shows the raw URL. Both map items share the Ref holder, which carries the
     * prefixed URI; for example, "1,2" becomes "geo:1,2".
     */
    fun createMapLinkMenu(menu: ContextMenu, url: String) {
        menu.setHeaderView(createHeaderView(url))
        // Present the options for how to handle the selected link
        val mapUri = Ref.ObjectRef<String>()
        mapUri.element = if (url.startsWith("geo:")) url else "geo:$url"
        menu.add(R.string.menu_maps)
            .setOnMenuItemClickListener(GeoMenuItemListener(this, mapUri))
        menu.add(R.string.menu_navigate)
            .setOnMenuItemClickListener(GeoMenuItemListener(mapUri, this))
        // The copy item gets the URL as it was long-pressed, not the "geo:"-prefixed form.
        menu.add(R.string.menu_copy_coordinates)
            .setOnMenuItemClickListener(LinkMenuItemListener(this, url, 2))
    }

    /**
     * Lets the user pick an account in the web app first when there is more than one,
     * otherwise calls [callback] straight away with null.
     */
    fun chooseAccount(callback: (Any?) -> Unit) {
        // Without a web view, the callback is never called.
        val view = webView ?: return
        val settings = appSettings.get()
        // With several accounts, the subscription is made before the chooser page is loaded, so it
        // is waiting for the page's selection. take(1) ends it after the first selected account,
        // which is passed to the callback.
        if (settings.allUsers.size > 1) {
            Extensions.addTo(
                viewModel.selectedAccount.take(1).subscribe(ConsumerAdapter(callback, 20)),
                disposables,
            )
            // The chooser is built from the page currently shown. When the view has no URL yet,
            // the repository's app URL is used instead.
            val url = view.url
            webViewClient.loadUrl(
                viewModel.buildAccountChooserUrl(
                    url ?: repository.get().getAppUrl2(),
                    ThemeUtils.isDarkTheme(this),
                    settings.isRequestDesktopSiteEnabled,
                    appSettings.get().isXRayEnabled,
                    true,
                ),
            )
            return
        }
        // With one account or none, there is nothing to choose, and the callback runs at once with
        // null.
        callback(null)
    }

    /**
     * The label serves both as the clip label and as the argument of the confirmation toast.
     */
    fun copyToClipboard(label: String, content: String) {
        val clipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.setPrimaryClip(ClipData.newPlainText(label, content))
        Toast.makeText(this, getString(R.string.clipboard_toast, label), Toast.LENGTH_LONG).show()
    }

    /**
     * Creates a styled text view for the menu header
     * @param url The url to display in the header
     * @return The styled title view
     */
    fun createHeaderView(url: String): TextView {
        // The four-argument TextView constructor applies the style as its default style resource.
        return TextView(this, null, 0, R.style.TextAppearance_AppCompat_Body2).apply {
            text = url
            setPadding(padding, padding, padding, 0)
        }
    }

    /**
     * Returns null when either the view or the insets are missing. On API 31 to 34, every call
     * adds the no-limits layout flag to the window before reading the insets.
     */
    fun getSystemInsets(view: View?, insets: WindowInsetsCompat?): Insets? {
        if (view != null && insets != null) {
            if (Build.VERSION.SDK_INT in 31..34) {
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            }
            // system bars, display cutout and system overlays
            return insets.getInsets(647)
        }
        return null
    }

    /**
     * Checks run in a fixed order: launches from history are ignored, then the sign-in redirect,
     * then received calendar files, then the action switch. Only the action switch reaches the
     * rewrite at the end; the three early returns leave the intent's action unchanged.
     */
    fun handleIntent(intent: Intent) {
        AppLogger.info(Extensions.logTag(this), "handleIntent($intent)")

        // If activity was launched from history, do nothing
        if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
            // A task relaunched from the recents list carries its old intent, so acting on it
            // again would repeat a stale notification or share.
            return
        }

        // A VIEW intent with the fmappauth scheme returns the WebAuthn result, which is its data
        // URI, to the view model. It also clears the aborted flag so onResume does not report a
        // null result.
        if (intent.action == Intent.ACTION_VIEW && intent.data?.scheme == "fmappauth") {
            webauthnAborted = false
            viewModel.onWebauthnResult(intent.data)
            return
        }

        // The predicate accepts only a content URI delivered by ACTION_VIEW whose resolved type is
        // text/calendar or application/ics. A file URI or a mailto link fails it, and the intent
        // falls through to the action switch.
        val calendarUri = intent.data?.takeIf { uri ->
            AppLogger.info(Extensions.logTag(this), "Calendar file received: $uri")
            val mimeType = contentResolver.getType(uri)
            val isCalendar = mimeType in listOf("text/calendar", "application/ics")
            intent.action == Intent.ACTION_VIEW && uri.scheme == ContentResolver.SCHEME_CONTENT && isCalendar
        }

        // Import a received calendar file
        if (calendarUri != null) {
            // The import runs in the activity's coroutine scope, so handleIntent returns without
            // waiting for it.
            coroutineScope.launch(block = CalendarFileImport(this, calendarUri, null, 3))
            return
        }

        when (intent.action) {
            // Intent received from a push notification to reply to a message:
            "com.syredor.core.mainActivity.INTENT_REPLY_MESSAGE" -> {
                // All three extras are needed. If any is missing, the intent is only marked used.
                val accountId = intent.extras?.getString("com.syredor.core.mainActivity.EXTRA_USER_ID")
                val emailId = intent.extras?.getString("com.syredor.core.mainActivity.EXTRA_EMAIL_ID")
                val apiAccountId = intent.extras?.getString("com.syredor.core.mainActivity.EXTRA_ACCOUNT_ID")
                if (accountId != null && emailId != null && apiAccountId != null) {
                    val switchAccountId = UserId(accountId)
                    val emailIdObj = EmailId(emailId)
                    val apiAccountIdObj = AccountId(apiAccountId)
                    // The account is switched first, then the reply command is queued for the
                    // page. The notification is dismissed both in the repository and by broadcast.
                    switchAccount(switchAccountId)

                    val vm = viewModel
                    vm.repository.dismissNotifications(listOf(emailIdObj))
                    val args = Action.GoReply.Args(apiAccountIdObj, emailIdObj)
                    // The arguments are serialised with the app-wide Moshi instance, and the JSON
                    // is placed directly into the script text as the call's argument.
                    val json = ApplicationHolder.instance().moshi().get()
                        .adapter(Action.GoReply.Args::class.java).toJson(args)
                    val action = WebAppInterfaceMessage(
                        "FM.doAction('goReply', $json);",
                        WebAppInterfaceMessage.defaultCallback,
                    )
                    vm.jsCommands.onNext(action)
                    sendBroadcast(NotificationIntents.dismissIntent(switchAccountId, emailIdObj, this))
                }
            }

            // Intent received from a push notification to return the user to a message:
            "com.syredor.core.mainActivity.INTENT_OPEN_MESSAGE" -> {
                // Five extras are read, and all of them must be present before anything happens.
                val accountId = intent.extras?.getString("com.syredor.core.mainActivity.EXTRA_USER_ID")
                val emailId = intent.extras?.getString("com.syredor.core.mainActivity.EXTRA_EMAIL_ID")
                val threadId = intent.extras?.getString("com.syredor.core.mainActivity.EXTRA_THREAD_ID")
                val apiAccountId = intent.extras?.getString("com.syredor.core.mainActivity.EXTRA_ACCOUNT_ID")
                val mailboxesArray = intent.extras?.getStringArray("com.syredor.core.mainActivity.EXTRA_MAILBOXES")
                if (accountId != null && emailId != null && threadId != null && apiAccountId != null && mailboxesArray != null) {
                    val switchAccountId = UserId(accountId)
                    val emailIdObj = EmailId(emailId)
                    val threadIdObj = ThreadId(threadId)
                    val apiAccountIdObj = AccountId(apiAccountId)
                    val mailboxes = mailboxesArray.toList()
                    switchAccount(switchAccountId)
                    val vm = viewModel
                    // runBlocking holds the calling thread, normally the main thread here, until
                    // the view model task finishes. The goMessage command is queued only after
                    // that.
                    runBlocking(block = ViewModelTask(vm, null, 1))
                    vm.repository.dismissNotifications(listOf(emailIdObj))
                    // Each mailbox id maps to true; for example, ["a","b"] becomes
                    // {"a":true,"b":true}.
                    val args = Action.GoMessage.Args(
                        apiAccountIdObj,
                        emailIdObj,
                        threadIdObj,
                        mailboxes.associate { it to true },
                    )
                    val json = ApplicationHolder.instance().moshi().get()
                        .adapter(Action.GoMessage.Args::class.java).toJson(args)
                    val action = WebAppInterfaceMessage(
                        "FM.doAction('goMessage', $json);",
                        WebAppInterfaceMessage.defaultCallback,
                    )
                    vm.jsCommands.onNext(action)
                }
            }

            // Intent received from a push notification to jump to calendar event from push notification
            "com.syredor.core.mainActivity.INTENT_OPEN_EVENT" -> {
                // Nothing happens without a user id.
                val accountId = intent.extras?.getString("com.syredor.core.mainActivity.EXTRA_USER_ID")
                if (accountId != null) {
                    val switchAccountId = UserId(accountId)
                    // API 33 and later use the typed getSerializable, and earlier versions cast
                    // the untyped value. If the event is absent or of another type, a
                    // ClassCastException is thrown before the calendar event id is read.
                    val calEvent = (
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent.extras?.getSerializable(
                                "com.syredor.core.mainActivity.EXTRA_PUSH_NOTIFICATION_ALERT_EVENT",
                                Event::class.java,
                            )
                        } else {
                            @Suppress("DEPRECATION")
                            intent.extras?.getSerializable("com.syredor.core.mainActivity.EXTRA_PUSH_NOTIFICATION_ALERT_EVENT") as? Event
                        }
                        ) ?: throw ClassCastException("Stored value does not match requested type")
                    val calendarEventId = intent.extras?.getString("com.syredor.core.mainActivity.EXTRA_CALENDAR_EVENT_ID")
                    // Without a calendar event id, the account is not switched and no command is
                    // sent.
                    if (calendarEventId != null) {
                        val calendarEventIdObj = CalendarEventId(calendarEventId)
                        switchAccount(switchAccountId)
                        val vm = viewModel
                        vm.repository.dismissNotifications(listOf(calendarEventIdObj))
                        val json = ApplicationHolder.instance().moshi().get()
                            .adapter(Event::class.java).toJson(calEvent)
                        val action = WebAppInterfaceMessage(
                            "FM.doAction('goCalendarEvent', $json);",
                            WebAppInterfaceMessage.defaultCallback,
                        )
                        vm.jsCommands.onNext(action)
                    }
                }
            }

            // Intent received from a push notification to jump to Inbox
            "com.syredor.core.mainActivity.INTENT_OPEN_INBOX" -> {
                AppLogger.info(
                    Extensions.logTag(this),
                    "openInbox(${intent.extras?.getString("com.syredor.core.mainActivity.EXTRA_USER_ID")})",
                )

                // The account is switched only when a user id is present. The goMailbox command
                // with the INBOX role is sent in every case.
                val accountId = intent.extras?.getString("com.syredor.core.mainActivity.EXTRA_USER_ID")
                accountId?.let {
                    switchAccount(UserId(it))
                }
                // The message id is used only to dismiss its notification. It is not passed to the
                // page.
                val messageId = intent.extras?.getString("com.syredor.core.mainActivity.EXTRA_ENCRYPTED_MESSAGE_ID")
                val messageIdObj = messageId?.let { MessageId(it) }

                val vm = viewModel
                messageIdObj?.let { vm.repository.dismissNotifications(listOf(it)) }
                val args = GoMailboxArgs(MailBoxRole.INBOX)
                val json = ApplicationHolder.instance().moshi().get()
                    .adapter(GoMailboxArgs::class.java).toJson(args)
                val action = WebAppInterfaceMessage(
                    "FM.doAction('goMailbox', $json);",
                    WebAppInterfaceMessage.defaultCallback,
                )
                vm.jsCommands.onNext(action)
            }

            "com.syredor.core.mainActivity.INTENT_OPEN_USER" -> {
                val accountId = intent.extras?.getString("com.syredor.core.mainActivity.EXTRA_USER_ID")
                if (accountId != null) {
                    switchAccount(UserId(accountId))
                }
            }

            // A null action is handled here too, so a plain launch with no action goes through the
            // share and mailto handling with empty params.
            null,
            Intent.ACTION_SEND,
            Intent.ACTION_SEND_MULTIPLE,
            Intent.ACTION_VIEW,
            Intent.ACTION_SENDTO,
            -> {
                // Keys are the platform's Intent extra names, so the params map can be handed on
                // unchanged for building a mailto link.
                val params = HashMap<String, Any>()
                val bundle = intent.extras
                if (bundle != null) {
                    AppLogger.info(Extensions.logTag(this), "bundle keys:")
                    // Every extra key and value is logged at info level before any is used.
                    for (key in bundle.keySet()) {
                        @Suppress("DEPRECATION")
                        AppLogger.info(Extensions.logTag(this), "   bundle key [$key,${bundle.get(key)}]")
                    }
                    // Extract any property we care about from the Intent
                    bundle.getString(Intent.EXTRA_TEXT)?.let { params[Intent.EXTRA_TEXT] = it }
                    bundle.getString(Intent.EXTRA_HTML_TEXT)?.let {
                        params[Intent.EXTRA_HTML_TEXT] = it
                    }
                    bundle.getString(Intent.EXTRA_SUBJECT)?.let { params[Intent.EXTRA_SUBJECT] = it }
                    // Address lists accept a single string, an array or a list, via
                    // getExtraAsList.
                    getExtraAsList(bundle, Intent.EXTRA_EMAIL)?.let {
                        params[Intent.EXTRA_EMAIL] = it
                    }
                    getExtraAsList(bundle, Intent.EXTRA_CC)?.let { params[Intent.EXTRA_CC] = it }
                    getExtraAsList(bundle, Intent.EXTRA_BCC)?.let { params[Intent.EXTRA_BCC] = it }
                    // There are several different ways the filenames can be shared (single or list of Uris) - find them all
                    val streams: List<Uri>? =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // On API 33 and later, a single typed Uri is tried first, then a typed
                            // Uri list. Older versions read the untyped value and keep only the
                            // Uri elements of a list.
                            bundle.getParcelable(
                                Intent.EXTRA_STREAM,
                                Uri::class.java,
                            )?.let { listOf(it) } ?: bundle.getParcelableArrayList(
                                Intent.EXTRA_STREAM,
                                Uri::class.java,
                            )
                        } else {
                            @Suppress("DEPRECATION")
                            when (val stream = bundle.get(Intent.EXTRA_STREAM)) {
                                is Uri -> listOf(stream)
                                is ArrayList<*> -> stream.filterIsInstance<Uri>()
                                else -> null
                            }
                        }
                    // The streams are stored only when some form of them was found.
                    streams?.let { params[Intent.EXTRA_STREAM] = it }
                }
                // Any stored stream list counts as files, even an empty one, because hasFiles only
                // tests for null.
                val fileUrls = (params[Intent.EXTRA_STREAM] as? List<*>)?.filterIsInstance<Uri>()
                val hasFiles = fileUrls != null

                var mailToLink: MailToLink? = null
                val data = intent.data
                if (data != null) {
                    AppLogger.info(Extensions.logTag(this), "Mailto link received: $data")

                    // Only a mailto URI with a non-empty scheme-specific part becomes a
                    // MailToLink. A bare "mailto:" creates no link and shows no toast.
                    if (data.scheme == "mailto") {
                        if (!data.encodedSchemeSpecificPart.isNullOrEmpty()) {
                            // this intent contains a mailto link
                            mailToLink = MailToLink(
                                mailto = data.toString(),
                            )
                        }
                    } else if (!hasFiles) {
                        // Neither a mailto: link nor anything to share
                        AppLogger.info(Extensions.logTag(this), "request to view url, but its not a mailto: url: $data")
                        // A non-mailto URI with no shared files shows the invalid-link toast and
                        // closes the screen without locking.
                        Toast.makeText(
                            this,
                            R.string.toast_invalid_link,
                            Toast.LENGTH_LONG,
                        ).show()
                        closeScreen()
                    }
                }

                // At most 50 files are shared at once
                val files = when {
                    // No streams give an empty file list, not null, for the collector.
                    fileUrls == null -> emptyList()
                    // The cap is 50 files. For example, 60 shared URIs show a short toast and keep
                    // the first 50 in order.
                    fileUrls.size > 50 -> {
                        Toast.makeText(
                            this,
                            getString(R.string.toast_too_many_files_shared, 50),
                            Toast.LENGTH_SHORT,
                        ).show()
                        fileUrls.take(50)
                    }
                    else -> fileUrls
                }
                // Collection runs in the activity's coroutine scope with the capped files, the
                // extracted params and any mailto link.
                coroutineScope.launch { SharedFileCollector(this@WebViewActivity, files, params, mailToLink).collect() }
            }

            else -> {}
        }
        // Marking the intent as used sends a repeat of handleIntent, such as the one in onResume,
        // to the empty else branch, so a notification or share is not handled twice.
        intent.action = "Used"
    }

    /**
     * Calls [callback] on the main thread with the session of the signed-in account, once the
     * page has reported one.
     */
    fun withSession(callback: (Any?) -> Any?) {
        // Only the first session value is delivered. Observing on the main thread makes the
        // callback safe for UI work.
        Extensions.addTo(
            viewModel.sessionSubject.take(1).observeOn(AndroidSchedulers.mainThread()).subscribe { callback(it) },
            disposables,
        )
    }

    /**
     * Uploads the file the page asked for (its appFileId is the shared file's URI) to the page's
     * upload URL. Progress, the result and errors go back to the page.
     */
    fun uploadFile(file: UploadFile) {
        // The page's appFileId is the shared content URI as a string, so it is parsed back into
        // that URI.
        val uri = Uri.parse(file.appFileId)
        val sizer = contentFileHelper
        // When the resolver knows no type, the upload is sent as application/octet-stream.
        val mediaType = (contentResolver.getType(uri) ?: "application/octet-stream").toMediaType()
        // Each progress update is logged and sent to the page as a fileDidProgress action with the
        // file id, bytes written and total; for example, 512 of 2048.
        val listener = object : ProgressRequestBody.ProgressListener {
            override fun update(bytesWritten: Long, contentLength: Long, status: ProgressRequestBody.ProgressListener.Status) {
                AppLogger.logInfo(Extensions.logTag(this@WebViewActivity), "Upload progress: $bytesWritten/$contentLength")
                val args = Action.FileDidProgress.Args(file.appFileId, bytesWritten, contentLength)
                val json = moshi.get().adapter(Action.FileDidProgress.Args::class.java).toJson(args)
                viewModel.forwardJsAction(
                    WebAppInterfaceMessage("FM.doAction('fileDidProgress', $json);", WebAppInterfaceMessage.defaultCallback),
                )
            }
        }
        // The content length is taken from the sizer before the body is built. The progress
        // wrapper reports as the inner body writes.
        val body = ProgressRequestBody(ContentUriRequestBody(mediaType, sizer.getSize(uri), sizer, uri), listener)
        // uploadFile is dispatched from the upload stream observed on the IO scheduler, so
        // runBlocking holds an IO thread rather than the main thread until the bridge coroutine
        // finishes.
        runBlocking { BridgeCoroutine(this@WebViewActivity, file, body, 0).run(this) }
    }

    /**
     * Builds the composer request for a share or mailto intent and opens it through the view
     * model, passing true as the second argument.
     */
    fun composeMailToLink(
        params: HashMap<String, Any>,
        mailToLink: MailToLink?,
        files: List<SharedFile>?,
    ) {
        var linkObject = mailToLink

        // A mailto link from the intent wins. Only without one is a link built from the extracted
        // share params.
        if (linkObject == null) {
            linkObject = viewModel.mailToLinkUseCase.create(params)
        }

        // When files are given, their descriptions become JSON attachments with size, URI, name
        // and MIME type. copy replaces any attachments the link already had.
        if (files != null) {
            val descriptions = files.map { it.describe(it.source) }
            val attachments = descriptions.map {
                JsonAttachment(it.size(), it.uri, it.name, it.mimeType)
            }
            linkObject = linkObject.copy(attachments = attachments)
        }

        viewModel.openComposer(linkObject, true)
    }

    /**
     * Switch the account shown in the webview
     * @param id The ID of the account to switch to
     */
    fun switchAccount(id: UserId) {
        // The URL is built for the target account before checking whether a switch is needed.
        val settings = appSettings.get()
        // Navigate to the correct account page
        val url = viewModel.buildUrl(
            id,
            ThemeUtils.isDarkTheme(this),
            settings.isRequestDesktopSiteEnabled,
            appSettings.get().isXRayEnabled,
        )
        // Only switch if the web view currently shows another account
        val urlAccountId = webView?.url?.toHttpUrlOrNull()?.queryParameter("u")
        // The web view's "u" query parameter is compared with the target id. If the page already
        // shows ...?u=abc and the id is abc, nothing happens. With no web view or no URL, the
        // parameter is null and the switch always proceeds.
        if (urlAccountId != id.rawValue) {
            // currentUser is updated before the load, and the toast shows the email address of
            // that account's session.
            settings.currentUser = id
            Toast.makeText(
                this,
                getString(R.string.toast_switched_account, settings.getSession(id).emailAddress),
                Toast.LENGTH_SHORT,
            ).show()
            webViewClient.loadUrl(url)
        }
    }

    /**
     * Injection happens before super.onCreate, and so does the registration of the upload picker.
     * After super, the layout and view model are set up, then the web view and its subscriptions,
     * then the first page load.
     */
    @SuppressLint("AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Inject dependencies before the base class is created
        val component = AppUtils.componentHolder(this).component() as AppComponentImpl
        settingsLazy = component.settingsProvider
        lockManagerLazy = DoubleCheck.lazy(component.lockManagerProvider)
        sessionManagerLazy = DoubleCheck.lazy(component.sessionManagerProvider)
        biometricManagerLazy = DoubleCheck.lazy(component.biometricManagerProvider)
        notificationManagerLazy = DoubleCheck.lazy(component.notificationManagerProvider)
        analyticsLazy = DoubleCheck.lazy(component.analyticsProvider)
        moshi = component.moshiProvider
        // The provider is cast to the lazy repository type stored in the field.
        repository = component.accountRepositoryProvider as dagger.Lazy<AccountRepository>
        activityHelper = ActivityHelper(this)
        uploadPickerLauncher = registerForActivityResult(ResultContract(3), ActivityResultHandler(this, 1))

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        // The same factory is used again below for the client's JsBridgeViewModel.
        val factory = (AppUtils.componentHolder(this).component() as AppComponentImpl)
            .viewModelFactoryProvider.get() as ViewModelProvider.Factory
        viewModel = ViewModelProvider(this, factory)[WebViewModel::class.java]

        val contentView = findViewById<CoordinatorLayout>(R.id.content_view)
        // If creating the web view throws, the error is logged and a snackbar is shown. webView
        // stays null, and all view-dependent setup in the let block below is skipped.
        try {
            webView = ChromeWebView(this)
            webView!!.apply {
                // Lets content of the supported MIME types be pasted into the web view
                ViewCompat.setOnReceiveContentListener(
                    this,
                    ImagePasteHandler.mimeTypes,
                    ImagePasteHandler(viewModel),
                )
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                // The web view is added invisible. Code shown here only hides views; whatever
                // shows this view is not in this method.
                visibility = View.INVISIBLE
                contentView.addView(this)
            }
        } catch (e: Exception) {
            // The exception message text decides which of two errors is logged; both lead to the
            // same snackbar.
            if (e.message?.contains("Using WebView from more than one process") == true) {
                AppLogger.error(UnexpectedError("Multiple WebViews"), Extensions.logTag(this), e)
            } else {
                AppLogger.error(UnexpectedError("Unable to create WebView"), Extensions.logTag(this), e)
            }
            AppUtils.snackbar(
                contentView,
                contentView.resources.getText(R.string.error_no_webview),
            ).show()
        }

        // Everything that needs the view, including the client, the script interface, the stream
        // subscriptions and the settings, runs only when creation succeeded.
        webView?.let { createdView ->
            val client = BrowserWebViewClient(
                ViewModelProvider(this, factory)[JsBridgeViewModel::class.java],
                createdView,
            )
            webViewClient = client
            // The client's page listener is set before the client is attached to the view.
            client.pageListener = PageEventListener(this, 4)
            createdView.webViewClient = client
            val chromeClient = WebViewChromeClient()
            createdView.webChromeClient = chromeClient
            // The interface gets the Moshi provider, cast to MoshiProvider.
            val jsInterface = WebAppInterface(moshi as MoshiProvider)

            // Forward the web view client's events to the activity
            val clientCallback = WebViewEventHandler(this, 9)
            // The client's events pass the filter before reaching the handler. The subscription
            // belongs to the client's composite, which onDestroy disposes.
            Extensions.addTo(
                webViewClient.events
                    .filter(ObserverAdapter(ActionCallback(20), 11))
                    .subscribe(ObserverAdapter(FunctionAdapter(clientCallback, 7), 12)),
                webViewClient.disposables(),
            )
            // The page's scripts reach this interface under the global name "app".
            createdView.addJavascriptInterface(jsInterface, "app")

            // Most interface streams follow the same pattern: a handler in doOnNext, an error
            // handler in doOnError, and retry, which resubscribes after an error so one failure
            // does not end the stream. The first three have no observeOn, so their handlers run on
            // whichever thread emits.
            Extensions.addTo(
                jsInterface.activityResultEvents
                    .doOnNext(ConsumerAdapter(WebViewActionHandler(this, 4), 26))
                    .doOnError(CallbackAdapter(WebViewEventHandler(this, 2), 8))
                    .retry()
                    .subscribe(),
                disposables,
            )

            Extensions.addTo(
                jsInterface.contextMenuEvents
                    .doOnNext(CallbackAdapter(WebViewEventHandler(this, 22), 19))
                    .doOnError(ConsumerAdapter(WebViewEventHandler(this, 24), 12))
                    .retry()
                    .subscribe(),
                disposables,
            )

            Extensions.addTo(
                jsInterface.logoutEvents
                    .doOnNext(ConsumerAdapter(WebViewEventHandler(this, 12), 13))
                    .doOnError(ConsumerAdapter(WebViewEventHandler(this, 23), 21))
                    .retry()
                    .subscribe(),
                disposables,
            )

            // From here on, most streams switch to the main thread before their handlers run,
            // because the handlers touch views and the activity.
            Extensions.addTo(
                jsInterface.configuratorEvents
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(ConsumerAdapter(WebViewEventHandler(this, 16), 22))
                    .doOnError(ConsumerAdapter(WebViewEventHandler(this, 17), 23))
                    .retry()
                    .subscribe(),
                disposables,
            )

            Extensions.addTo(
                jsInterface.clearCacheEvents
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(ConsumerAdapter(WebViewEventHandler(this, 18), 24))
                    .doOnError(ConsumerAdapter(WebViewEventHandler(this, 19), 25))
                    .retry()
                    .subscribe(),
                disposables,
            )

            Extensions.addTo(
                jsInterface.switchConfiguratorEvents
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(ConsumerAdapter(WebViewEventHandler(this, 20), 27))
                    .doOnError(ConsumerAdapter(WebViewEventHandler(this, 21), 28))
                    .retry()
                    .subscribe(),
                disposables,
            )

            Extensions.addTo(
                jsInterface.importConfiguratorEvents
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(ConsumerAdapter(WebViewEventHandler(this, 14), 29))
                    .doOnError(CallbackAdapter(WebViewEventHandler(this, 15), 0))
                    .retry()
                    .subscribe(),
                disposables,
            )

            Extensions.addTo(
                jsInterface.ajaxResumeEvents
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(CallbackAdapter(WebViewEventHandler(this, 3), 1))
                    .doOnError(CallbackAdapter(WebViewEventHandler(this, 13), 2))
                    .retry()
                    .subscribe(),
                disposables,
            )

            // Upload requests are handled on the IO scheduler. The dispatcher calls this
            // activity's uploadFile for each request, and because they arrive there, that method's
            // runBlocking does not hold the main thread.
            Extensions.addTo(
                jsInterface.uploadFileEvents
                    .observeOn(Schedulers.io())
                    .doOnNext(
                        CallbackAdapter(
                            JsDispatcher(
                                1,
                                this,
                                WebViewActivity::class.java,
                                "uploadFile",
                                "uploadFile(Lcom/syredor/app/ui/webview/javascript/UploadFile;)V",
                                0,
                                1,
                            ),
                            3,
                        ),
                    )
                    .doOnError(CallbackAdapter(WebViewEventHandler(this, 25), 4))
                    .retry()
                    .subscribe(),
                disposables,
            )

            Extensions.addTo(
                jsInterface.composerDismissEvents
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(CallbackAdapter(WebViewEventHandler(this, 0), 6))
                    .doOnError(CallbackAdapter(WebViewEventHandler(this, 1), 7))
                    .retry()
                    .subscribe(),
                disposables,
            )

            Extensions.addTo(
                jsInterface.printEvents
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(CallbackAdapter(WebViewActionHandler(this, 0), 9))
                    .doOnError(CallbackAdapter(WebViewActionHandler(this, 1), 10))
                    .retry()
                    .subscribe(),
                disposables,
            )

            Extensions.addTo(
                jsInterface.openUrlEvents
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(CallbackAdapter(WebViewEventHandler(this, 28), 11))
                    .doOnError(CallbackAdapter(WebViewEventHandler(this, 29), 12))
                    .retry()
                    .subscribe(),
                disposables,
            )

            Extensions.addTo(
                jsInterface.shareEvents
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(CallbackAdapter(WebViewEventHandler(this, 26), 13))
                    .doOnError(CallbackAdapter(WebViewEventHandler(this, 27), 14))
                    .retry()
                    .subscribe(),
                disposables,
            )

            // Unlike most streams here, this one has no retry. After an error, the subscription
            // ends and later theme events are not handled. The status bar and haptic streams below
            // work the same way.
            Extensions.addTo(
                jsInterface.themeEvents
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(CallbackAdapter(WebViewActionHandler(this, 9), 15))
                    .doOnError(CallbackAdapter(WebViewActionHandler(this, 10), 16))
                    .subscribe(),
                disposables,
            )

            Extensions.addTo(
                jsInterface.statusBarEvents
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(CallbackAdapter(WebViewActionHandler(this, 5), 17))
                    .doOnError(CallbackAdapter(WebViewActionHandler(this, 6), 18))
                    .subscribe(),
                disposables,
            )

            Extensions.addTo(
                jsInterface.hapticEvents
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(CallbackAdapter(WebViewActionHandler(this, 2), 20))
                    .doOnError(ConsumerAdapter(WebViewActionHandler(this, 3), 9))
                    .subscribe(),
                disposables,
            )

            Extensions.addTo(
                jsInterface.readyEvents
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(ConsumerAdapter(WebViewActionHandler(this, 7), 10))
                    .doOnError(ConsumerAdapter(WebViewActionHandler(this, 8), 11))
                    .retry()
                    .subscribe(),
                disposables,
            )

            // The user agent, WebAuthn and cookie settings are applied only when a view exists.
            val currentView = webView
            if (currentView != null) {
                // The app's suffix is added after the platform's default user agent, separated by
                // one space.
                val userAgent = WebSettings.getDefaultUserAgent(this)
                val userAgentExtras = (AppUtils.componentHolder(this).component() as AppComponentImpl)
                    .userAgentProvider.get().suffix

                val accountRepository = repository.get()

                // The bridge is exposed to the page as "appCanWebauthn" only when it reports
                // support.
                val webAuthnBridge = WebAuthnBridge(accountRepository)
                if (webAuthnBridge.isWebauthnSupported()) {
                    currentView.addJavascriptInterface(webAuthnBridge, "appCanWebauthn")

                    // App-level web authentication is turned on only if the installed WebView
                    // supports the feature.
                    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
                        WebSettingsCompat.setWebAuthenticationSupport(
                            currentView.settings,
                            WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP,
                        )
                    }
                }

                // JavaScript and DOM storage are turned on for the web app. The user agent string
                // set here is the combined one built above.
                currentView.settings.apply {
                    domStorageEnabled = true
                    javaScriptEnabled = true
                    allowFileAccess = true
                    userAgentString = "$userAgent $userAgentExtras"
                    useWideViewPort = true
                }

                // Third-party cookies are allowed for this view, and cookies are accepted app-wide
                // through the shared CookieManager.
                val cookieManager = CookieManager.getInstance()
                cookieManager.setAcceptThirdPartyCookies(currentView, true)
                cookieManager.setAcceptCookie(true)
            }

            // The chrome client's file chooser and confirm-dialog streams are subscribed without
            // observeOn, so their handlers run on the emitting thread.
            Extensions.addTo(
                chromeClient.fileChooserEvents.subscribe(ConsumerAdapter(WebViewEventHandler(this, 10), 18)),
                disposables,
            )
            Extensions.addTo(
                chromeClient.jsConfirmEvents.subscribe(ConsumerAdapter(WebViewEventHandler(this, 11), 19)),
                disposables,
            )
            // Registering the view routes its long-presses to onCreateContextMenu.
            registerForContextMenu(createdView)
        }

        // Created even when the web view is missing, so the observer list cleared in onDestroy
        // always exists.
        keyboardHeightProvider = WebViewState(this)
        keyboardHeightProvider.observers.add(WebViewEventHandler(this, 4))

        // Bind to listeners
        Extensions.addTo(
            viewModel.jsActions
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ConsumerAdapter(WebViewEventHandler(this, 6), 14)),
            disposables,
        )

        // The four view model streams are observed on the main thread. They are subscribed before
        // the update check and the service status check below emit into them.
        Extensions.addTo(
            viewModel.updateRequiredEvents
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ConsumerAdapter(WebViewEventHandler(this, 8), 15)),
            disposables,
        )

        Extensions.addTo(
            viewModel.serviceStatusEvents
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ConsumerAdapter(WebViewEventHandler(this, 7), 16)),
            disposables,
        )

        Extensions.addTo(
            viewModel.composeRequests
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ConsumerAdapter(WebViewEventHandler(this, 5), 17)),
            disposables,
        )

        // With a device id, the script assigns it as a quoted string, for example "FM.deviceId =
        // 'x';". Without one, the template renders "FM.deviceId = null;".
        val deviceId = appSettings.get().deviceId
        viewModel.sendMessage(
            WebAppInterfaceMessage(
                "FM.deviceId = ${deviceId?.let { "'$it'" }};",
                WebAppInterfaceMessage.defaultCallback,
            ),
        )

        // Settings updates are mapped on the IO scheduler. The subscription is added to the view
        // model's composite rather than the activity's.
        val vm = viewModel
        Extensions.addTo(
            vm.repository.settingsUpdates
                .map(CallbackAdapter(RepositoryUpdateHandler(vm, 1), 21))
                .subscribeOn(Schedulers.io())
                .subscribe(),
            vm.disposables,
        )

        backPressHandler = BackPressHandler(this)
        val mainLayout = findViewById<View>(R.id.content_view)
        // The insets listener is set on the content view, the same view that hideContent and
        // showContent toggle.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout, CallbackAdapter(this, 5))

        // Registered with this activity as owner, so the back callback is active only while the
        // activity is at least started.
        onBackPressedDispatcher.addCallback(this, BackNavigationCallback(this, 0))

        // Runs only on a fresh creation, not after recreation from saved state. runBlocking holds
        // the main thread until the push task returns.
        if (savedInstanceState == null) {
            val accountRepository = repository.get()
            runBlocking(block = PushTaskLambda(accountRepository, null, 3))
        }

        // Log the endpoint when the view opens
        AppLogger.event(
            EndpointEvent(appSettings.get().activeEndpoint.name),
            LogLevel.INFO,
            Extensions.logTag(this),
            null,
        )

        // The installed version code is compared with the configured minimum. If the app is older,
        // an update-required event goes to the handler subscribed above.
        val versionRepository = viewModel.repository
        val minAndroidVersion = versionRepository.preferences.visibleConfigurator.minAndroidVersion
        if (BuildConfig.VERSION_CODE < minAndroidVersion) {
            viewModel.updateRequiredEvents.onNext(Unit)
        }

        // show invalid configuration to user
        val statusViewModel = viewModel
        // The status event is sent only for the first failure after a success. For example,
        // failing twice in a row emits once, and a later success or update-in-progress re-arms it.
        val status = statusViewModel.repository.getPlayServicesStatus()
        val statusSettings = statusViewModel.repository.preferences
        if (status != ServiceStatus.SUCCESS && status != ServiceStatus.SERVICE_UPDATING) {
            if (statusSettings.isFirstGooglePlayServicesError) {
                statusSettings.isFirstGooglePlayServicesError = false
                statusViewModel.serviceStatusEvents.onNext(status)
            }
        } else {
            statusSettings.isFirstGooglePlayServicesError = true
        }

        // Load the launch page
        val settings = appSettings.get()
        // The launch page is built with no account id. It is loaded only when the client exists,
        // meaning the web view was created.
        if (::webViewClient.isInitialized) webViewClient.loadUrl(
            viewModel.buildUrl(
                null,
                ThemeUtils.isDarkTheme(this),
                settings.isRequestDesktopSiteEnabled,
                settings.isXRayEnabled,
            ),
        )
    }

    // Offer actions for links long-pressed in the web view
    override fun onCreateContextMenu(menu: ContextMenu, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        // Only long-presses on this screen's web view get a menu. Without a hit result or a URL in
        // it, nothing is added.
        if (v == webView) {
            val result = webView?.hitTestResult ?: return
            val url = result.extra ?: return

            // Links to the active endpoint's host get no menu. Hosts are compared after parsing
            // both URLs.
            val accountUrl = UrlHelpers.baseUrl(repository.get().preferences.activeEndpoint)
            val accountHost = Uri.parse(accountUrl)?.host
            val urlHost = Uri.parse(url)?.host

            val sameServerFile = accountHost != null && urlHost != null && accountHost == urlHost
            if (sameServerFile) return

            // no menu for user content links
            if (url.toHttpUrlOrNull()?.host?.endsWith(".attachments-host.example") == true) return

            // no menu for CDN links
            val cdnUrl = url.toHttpUrlOrNull()
            // Hosts ending in the two configured suffixes, user content and static assets, get no
            // menu.
            if (cdnUrl != null && cdnUrl.host.endsWith(".static-assets.example")) return

            // Each builder refers to one of this activity's menu methods by name and signature,
            // and it is called below with the menu and URL. Hit types not listed here return
            // without a menu.
            val menuBuilder: ContextMenuBuilder = when (result.type) {
                WebView.HitTestResult.PHONE_TYPE -> ContextMenuBuilder(
                    2,
                    this,
                    WebViewActivity::class.java,
                    "createPhoneLinkMenu",
                    "createPhoneLinkMenu(Landroid/view/ContextMenu;Ljava/lang/String;)V",
                    0,
                    3,
                )
                WebView.HitTestResult.GEO_TYPE -> ContextMenuBuilder(
                    2,
                    this,
                    WebViewActivity::class.java,
                    "createMapLinkMenu",
                    "createMapLinkMenu(Landroid/view/ContextMenu;Ljava/lang/String;)V",
                    0,
                    4,
                )
                WebView.HitTestResult.EMAIL_TYPE -> ContextMenuBuilder(
                    2,
                    this,
                    WebViewActivity::class.java,
                    "createEmailLinkMenu",
                    "createEmailLinkMenu(Landroid/view/ContextMenu;Ljava/lang/String;)V",
                    0,
                    2,
                )
                WebView.HitTestResult.SRC_ANCHOR_TYPE,
                WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE,
                -> {
                    // Anchors whose URL starts with "geo:" get the map menu. All other anchors get
                    // the HTTP link menu.
                    if (url.startsWith("geo:")) {
                        // Show map menu for geo: URIs
                        ContextMenuBuilder(
                            2,
                            this,
                            WebViewActivity::class.java,
                            "createMapLinkMenu",
                            "createMapLinkMenu(Landroid/view/ContextMenu;Ljava/lang/String;)V",
                            0,
                            0,
                        )
                    } else {
                        ContextMenuBuilder(
                            2,
                            this,
                            WebViewActivity::class.java,
                            "createHttpLinkMenu",
                            "createHttpLinkMenu(Landroid/view/ContextMenu;Ljava/lang/String;)V",
                            0,
                            1,
                        )
                    }
                }
                else -> return // Ignore other types of link
            }

            menuBuilder(menu, url)
        }
    }

    /**
     * onNewIntent handles the new intent now. setIntent makes it the activity's intent, so
     * onResume sees it too, and the "Used" rewrite keeps action-based branches from running twice.
     */
    override fun onNewIntent(intent: Intent) {
        AppLogger.info(Extensions.logTag(this), "onNewIntent($intent)")

        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    // Lifecycle events here
    override fun onDestroy() {
        // Teardown order: clear the keyboard observers, destroy the web view, dispose the client's
        // and its view model's subscriptions if the client exists, then dispose the activity's own
        // subscriptions.
        super.onDestroy()
        AppLogger.info(Extensions.logTag(this), "in onDestroy($intent) $this")
        keyboardHeightProvider.observers.clear()
        webView?.destroy()
        if (::webViewClient.isInitialized) {
            webViewClient.disposables().dispose()
            webViewClient.viewModel.disposables.dispose()
        }
        disposables.dispose()
    }

    override fun onStart() {
        super.onStart()
        AppLogger.info(Extensions.logTag(this), "in onStart($intent) $this")
    }

    override fun onStop() {
        super.onStop()
        AppLogger.info(Extensions.logTag(this), "in onStop($intent) $this")
    }

    /**
     * The view loses focus. With keepAliveOnPause set, its timers keep running and the content is
     * hidden after 5 seconds; otherwise the timers are paused, and since WebView timers are
     * shared, that affects every WebView in the process.
     */
    override fun onPause() {
        super.onPause()
        AppLogger.info(Extensions.logTag(this), "in onPause($intent) $this")
        webView?.clearFocus()
        if (viewModel.keepAliveOnPause) {
            webView?.postDelayed(hideContentRunnable, 5_000L)
        } else {
            webView?.pauseTimers()
        }
    }

    /**
     * Runs in this order: analytics, clearing a pending lock, resuming the view, reporting an
     * aborted WebAuthn, re-handling the intent for a valid session, and launching the push task.
     */
    override fun onResume() {
        AppLogger.info(Extensions.logTag(this), "onResume($intent) $this")
        super.onResume()
        AppLogger.event(
            ScreenViewEvent("WebViewActivity"),
            LogLevel.INFO,
            Extensions.logTag(this),
            null,
        )

        // If the app is marked locked at resume, the lock settings are turned off and the user is
        // told. The stored 'sessions' are removed from localStorage, and the page is reloaded with
        // the view hidden.
        if (ApplicationHolder.instance().isLocked) {
            webView?.visibility = View.INVISIBLE
            appSettings.get().isAuthRequired = false
            appSettings.get().authRequiresBiometric = false
            // and inform the user lock screen has been disabled
            AlertDialog
                .Builder(this)
                .setTitle(getString(R.string.screen_lock_disabled))
                .setMessage(getString(R.string.screen_lock_disabled_message))
                .setPositiveButton(getString(R.string.ok)) { _, _ -> }
                .create().show()
            // and clear the localStorage so that the user will need to resign in
            webView?.evaluateJavascript("localStorage.removeItem('sessions')", JsResultCallback(this, 0))
            // the page loads again without them (its sign-in), which shows the hidden web view
            webView?.reload()
            // Handled: the unlock that follows finds the lock off and shows the content.
            ApplicationHolder.instance().isLocked = false
        }

        // Everything after this needs the web view. Without one, resume ends here.
        val view = webView ?: return
        // The keep-alive request applies to one pause only. Resetting it here means the next pause
        // pauses timers unless the view model sets it again.
        viewModel.keepAliveOnPause = false
        // Cancels a hide scheduled by onPause that has not run yet, then restarts the timers that
        // onPause may have paused.
        view.removeCallbacks(hideContentRunnable)
        view.resumeTimers()
        // Remote debugging follows the stored preference and is applied again on every resume.
        WebView.setWebContentsDebuggingEnabled(viewModel.repository.preferences.isRemoteDebuggingEnabled)
        // The flag is not cleared here, so the null result is sent on each resume until a redirect
        // arrives through handleIntent.
        if (webauthnAborted) {
            AppLogger.info(Extensions.logTag(this), "Webauthn aborted")
            viewModel.onWebauthnResult(null)
        }

        // A session counts only when there is a current user, its credentials are authenticated,
        // and that user is still in the list of all users.
        var hasValidSession = false
        val sessionSettings = viewModel.repository.preferences
        sessionSettings.currentUserOrNull?.let {
            if (sessionSettings.getSession(it).accountSession.credentials() is Credentials.Authenticated) {
                if (it in sessionSettings.allUsers) {
                    hasValidSession = true
                }
            }
        }
        // With a valid session, the view model task runs to completion before the current intent
        // is handled. An intent already marked used falls through harmlessly.
        if (hasValidSession) {
            runBlocking(block = ViewModelTask(viewModel, null, 1))
            handleIntent(intent)
        }
        // Launched in the activity scope on every resume, whether or not a session is valid.
        ScopeLauncher.launch(coroutineScope, PushTaskLambda(this, null, 1))
    }

    // Hide the content while the screen is locked
    override fun hideContent() {
        // Hides the whole content view, not just the web view, so nothing shows while locked.
        super.hideContent()
        findViewById<View>(R.id.content_view).visibility = View.INVISIBLE
    }

    // Show the content again once unlocked
    override fun showContent() {
        super.showContent()
        // Shows the content only when the lock flag is clear. The flag cleared in onResume lets
        // the unlock that follows show the content.
        if (!ApplicationHolder.instance().isLocked) {
            findViewById<View>(R.id.content_view).visibility = View.VISIBLE
        }
    }
}
