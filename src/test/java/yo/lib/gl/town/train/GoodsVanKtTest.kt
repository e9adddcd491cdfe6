package yo.lib.gl.town.train

import org.junit.Assert.assertEquals
import org.junit.Test

class GoodsVanKtTest {
    @Test
    fun tablesPickByWeight() {
        val counts = (1..8400).groupingBy { GoodsVanKt.getVanTypeRandomiser().pick() }.eachCount()
        assertEquals(setOf("openContainer", "wood", "tank", "ntv", "container", "barrels"), counts.keys)
        assertEquals(1 / 4.2, counts.getValue("tank") / 8400.0, 0.03)
        assertEquals(0.2 / 4.2, counts.getValue("barrels") / 8400.0, 0.015)
        assertEquals(listOf("empty", "coal", "sand"), GoodsVanKt.getOpenContainerTypes())
    }
}
