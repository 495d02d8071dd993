/*
 * Lists one user's folders with their notification settings; the user id must arrive in the
 * launching intent under EXTRA_USER_ID. onCreate builds the list and binds the view model's
 * streams: folder data goes into the adapter, the progress flag sets the progress view's
 * visibility, notices become toasts, and the adapter's folder selections flow back into the view
 * model. onResume reloads on every return to the screen. It zips the repository's folder list with
 * the notification preferences, adds indents, and pushes the result into the view model's subject.
 * Subscriptions made in onCreate end in onDestroy, while the reload subscription is held by the
 * view model's own disposables.
 */
package com.syredor.app.ui.settings.notifications.foldernotifications

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseActivity
import base.appComponent
import com.syredor.app.R
import com.syredor.jmap.models.core.UserId
import combine.FolderPreferencesCombiner
import extensions.disposedBy
import extensions.logTag
import folders.FolderAdapter
import folders.FolderNotificationsViewModel
import logging.AppLogger
import logging.LogLevel
import logging.ScreenEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable

class FolderNotificationsActivity : BaseActivity() {

    /**
     * Lazy because it reads userId, which is set only in onCreate; touching it earlier throws,
     * since userId is lateinit.
     */
    private val folderViewModel by lazy {
        lazyHelper.folderNotificationsViewModel(userId)
    }
    private val adapter by lazy {
        FolderAdapter()
    }
    private val disposables: CompositeDisposable by lazy {
        CompositeDisposable()
    }
    private val lazyHelper by lazy {
        appComponent(this).viewModelComponent()
    }

    lateinit var userId: UserId

    override fun hideContent() {
        super.hideContent()

        findViewById<View>(R.id.layout_loading).visibility = View.INVISIBLE
    }

    override fun showContent() {
        super.showContent()

        findViewById<View>(R.id.layout_loading).visibility = View.VISIBLE
    }

    fun getViewModel(): FolderNotificationsViewModel {
        return folderViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra throws IllegalArgumentException, so the screen cannot start without a
        // user id.
        userId = UserId(intent.getStringExtra("EXTRA_USER_ID") ?: throw IllegalArgumentException())

        setContentView(R.layout.activity_folder_notifications)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        findViewById<RecyclerView>(R.id.recycler_folder_notifications).apply {
            layoutManager = LinearLayoutManager(this@FolderNotificationsActivity, RecyclerView.VERTICAL, false)
            adapter = this@FolderNotificationsActivity.adapter
        }

        getViewModel().folderNotificationDataList.subscribe(this.adapter::updateList)
            .disposedBy(disposables)

        // true maps to VISIBLE and false to GONE, so the progress view takes no space while
        // hidden.
        getViewModel().progressVisible.map { visible: Boolean -> if (visible) View.VISIBLE else View.GONE }.observeOn(d4.b_2.a())
            .subscribe { visibility: Int -> findViewById<View>(R.id.progress).visibility = visibility }.disposedBy(disposables)

        getViewModel().noticeMessage.subscribe { message: String ->
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }.disposedBy(disposables)

        // Pairs emitted by the adapter go to updateFolderPreferences, which carries changes made
        // in the list back to the view model.
        adapter.currentFolderAndIndentPairs
            .subscribe(getViewModel()::updateFolderPreferences)
            .disposedBy(disposables)
    }

    override fun onDestroy() {
        super.onDestroy()

        disposables.dispose()
    }

    override fun onResume() {
        super.onResume()

        AppLogger.logEvent(ScreenEvent("FolderNotificationsActivity"), LogLevel.INFO, logTag(), null)

        val viewModel = getViewModel()
        val jmapRepository = viewModel.jmapRepository
        val userId = viewModel.userId

        // Both sources are turned into Observables so zip can pair them; zip waits for one item
        // from each and combines them with FolderPreferencesCombiner.
        val folderList = jmapRepository.folderList(userId).toObservable()
        val folderPreferences = jmapRepository.folderNotificationPreferences(userId).toObservable()
        Observable.zip(
            folderList,
            folderPreferences,
            FolderPreferencesCombiner(viewModel)
        )
            .map(viewModel::setupIndents)
            .doOnSubscribe { viewModel.onLoadingStarted() }
            .doAfterTerminate { viewModel.onLoadingFinished() }
            .subscribeOn(z4.e_2.b)
            .observeOn(d4.b_2.a())
            .subscribe(
                viewModel.folderNotificationDataSubject::onNext,
                viewModel::onError)
            .disposedBy(viewModel.disposables)
    }

    companion object {
        const val initialFlag = 0
    }
}
