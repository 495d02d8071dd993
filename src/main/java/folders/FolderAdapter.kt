/*
 * Shows folders as indented check boxes and reports each toggle as a whole new list. updateList
 * swaps the list and rebinds all rows. A toggle emits the list with only the matching id changed,
 * but does not store it, so the caller must pass the result back to updateList to keep later
 * emissions current.
 */
package folders

import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.syredor.app.data.domain.FolderPreference
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * One check box a folder, indented by its depth; a toggle sends the whole list with the change.
 */
class FolderAdapter : RecyclerView.Adapter<FolderAdapter.Holder>() {
    private var folders: List<FolderPreference> = emptyList()
    private val changes: PublishSubject<List<FolderPreference>> = PublishSubject.create()

    val currentFolderAndIndentPairs: Observable<List<FolderPreference>> = changes.hide()

    fun updateList(list: List<FolderPreference>) {
        folders = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = folders.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = Holder(CheckBox(parent.context))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val folder = folders[position]
        val box = holder.itemView as CheckBox
        // Cleared first so that setting isChecked on a recycled box does not fire the previous
        // row's listener.
        box.setOnCheckedChangeListener(null)
        box.text = folder.title
        box.isChecked = folder.isSelected
        // 48 px per level: depth 2 gives 96 px of start padding.
        box.setPaddingRelative(folder.indents * 48, 0, 0, 0)
        box.setOnCheckedChangeListener { _, checked ->
            changes.onNext(folders.map { if (it.id == folder.id) it.copy(isSelected = checked) else it })
        }
    }

    class Holder(view: CheckBox) : RecyclerView.ViewHolder(view)
}
