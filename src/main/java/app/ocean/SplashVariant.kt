/*
 * A SmallFish that uses motion type 5 once it is triggered.
 */
package app.ocean

class SplashVariant(oceanLife:OceanLandscape2, symbolName:String, info: SeaCreature.Holder.Info):SmallFish(oceanLife, symbolName, info) {
    init{
        this.motionType = 5
    }
}
