package yo.lib.model.repository

import yo.lib.model.appdata.AppdataRepository

object YoRepository {
    private val appdataRepository = AppdataRepository()

    fun getAppDataRepository() = appdataRepository
}
