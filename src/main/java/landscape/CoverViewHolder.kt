/*
 * Plain holder around the single cover view that CoverViewAdapter inflates and binds.
 */
package landscape

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class CoverViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
