/*
 * Shows EntryItem values as ItemEntryBinding rows in a RecyclerView and passes each row tap to
 * onClick with that row's item. updateList replaces the whole list at once.
 */
package ar.com.garbemex.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ar.com.garbemex.app.databinding.ItemEntryBinding

class EntryAdapter(
    private var items: List<EntryItem>,
    private val onClick: (EntryItem) -> Unit
) : RecyclerView.Adapter<EntryAdapter.VH>() {

    class VH(val b: ItemEntryBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(ItemEntryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.b.apply {
            badgeText.text = item.badge
            titleText.text = item.title
            subtitleText.text = item.subtitle
            metaText.text = item.meta
            // Blank meta, either the default empty string or only spaces, hides the meta line so
            // it takes no space.
            metaText.visibility = if (item.meta.isBlank()) View.GONE else View.VISIBLE
            root.setOnClickListener { onClick(item) }
        }
    }

    override fun getItemCount() = items.size

    fun updateList(newItems: List<EntryItem>) {
        items = newItems
        // No diff against the old list is computed, so every row is rebound.
        notifyDataSetChanged()
    }
}
