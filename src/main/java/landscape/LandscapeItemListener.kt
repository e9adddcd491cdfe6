/*
 * Callbacks a landscape row makes: bind, load its picture into an ImageView, click and long click.
 */
package landscape

import android.widget.ImageView
import landscape.model.LandscapeItem

interface LandscapeItemListener {
    fun onBind(item: LandscapeItem)
    fun loadPicture(position: Int, item: LandscapeItem, target: ImageView)
    fun onItemLongClick(position: Int, item: LandscapeItem): Boolean
    fun onItemClick(position: Int, item: LandscapeItem)
}
