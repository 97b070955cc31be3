/*
 * Shows a fixed list of Tool cards in a RecyclerView. Each card gets its icon, name and
 * description from its Tool, and a tap hands that Tool to the onClick callback.
 */
package ar.com.garbemex.app

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ar.com.garbemex.app.databinding.ItemToolCardBinding

class ToolAdapter(
    private val tools: List<Tool>,
    private val onClick: (Tool) -> Unit
) : RecyclerView.Adapter<ToolAdapter.VH>() {

    class VH(val b: ItemToolCardBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(ItemToolCardBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val tool = tools[position]
        holder.b.apply {
            toolIcon.setImageResource(tool.icon)
            toolName.text = tool.name
            toolDesc.text = tool.desc
            // The listener is replaced on every bind, so a recycled card reports the tool it now
            // shows.
            root.setOnClickListener { onClick(tool) }
        }
    }

    override fun getItemCount() = tools.size
}
