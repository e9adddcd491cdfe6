package appres

import yo.app.R

object MenuIds {
    val CHANGE = R.id.location_change
    val DELETE = R.id.location_delete
    val PROPERTIES = R.id.location_properties
    val SET_AS_HOME = R.id.location_set_as_home
}

object MenuIcons {
    const val CHANGE = android.R.drawable.ic_menu_edit
    const val DELETE = android.R.drawable.ic_menu_delete
    const val PROPERTIES = android.R.drawable.ic_menu_info_details
    const val SET_AS_HOME = android.R.drawable.ic_menu_myplaces
}

object MenuResources {
    val LOCATION_MENU = R.menu.location_menu
}
