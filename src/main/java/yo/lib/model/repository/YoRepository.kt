/*
 * Holds one app data repository and one showcase repository, created with the object and shared by
 * every caller.
 */
package yo.lib.model.repository

import yo.lib.model.appdata.AppdataRepository
import yo.lib.model.landscape.api.showcase.ShowcaseRepository

object YoRepository {
    private val appdataRepository = AppdataRepository()

    fun getAppDataRepository() = appdataRepository

    val showcaseRepository = ShowcaseRepository()
}
