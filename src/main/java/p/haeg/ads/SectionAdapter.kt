/*
 * Shows a list of dashboard sections in a RecyclerView, inflating one section_item layout per row.
 */
package p.haeg.ads

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.mibefen.sdk.R

class SectionAdapter() : RecyclerView.Adapter<SectionViewHolder>() {

    val sections = mutableListOf<DashboardSection>()
    /**
     * Replaces the whole list and redraws every row, because no per-item change is reported.
     */
    fun setSections(sections: List<DashboardSection>) {
        this.sections.clear()
        this.sections.addAll(sections)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.section_item, parent, false) as LinearLayout
        return SectionViewHolder(view)
    }

    override fun onBindViewHolder(holder: SectionViewHolder, position: Int) {
        // The section gets a callback that redraws the whole list, so a change inside one section
        // refreshes all rows.
        holder.bind(sections[position]) { notifyDataSetChanged() }
    }

    override fun getItemCount() = sections.size
}
