/*
 * Fills an ocean landscape with vessels and surfacing animals, giving each named kind its own
 * randomized spawn timer. Attaching seeds nextSpawnTimes for every name and derives timeScale from
 * how much of its cycle each vessel spends crossing. It then spawns an initial set of vessels, may
 * schedule the Titanic, and registers onTick, which spawns every kind whose time has passed.
 * createVessel reschedules vessels and onTick reschedules animals. The parameter tables live in
 * the companion and are shared, and some spawn paths write into their Info objects. The sprite
 * tree comes from the preload task and is released in doDispose.
 */
package app.ocean

import astro.SunRiseSet
import platform.Clock
import diagnostics.CrashReporter
import debug.DebugFlags
import util.FloatRange
import app.landscape.ContextDelta
import rs.lib.json.JsonUtil
import kotlinx.serialization.json.JsonObject
import app.ocean.SeaCreature.Holder.Info
import app.ocean.SeaCreature.Holder.Mode
import app.ocean.SeaCreature.Holder.Mode.LANDSCAPE
import app.ocean.SeaCreature.Holder.Mode.OFFSCREEN_DELAYED
import app.ocean.SeaCreature.Holder.Mode.OFFSCREEN_INSTANT
import app.ocean.SeaCreature.Holder.Mode.OFFSCREEN_LANDSCAPE
import app.ocean.SplashAnimal.Companion.AnimalInfo
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.task.Task
import sprite.SpriteTreeLoadTask
import time.TimeUtils
import yo.lib.gl.effects.water.real.WaterLayer
import yo.lib.model.appdata.AppdataRepository
import yo.lib.model.repository.YoRepository
import yo.lib.model.server.AppdataServer
import yo.lib.mp.gl.landscape.core.LandscapeView
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

class OceanLandscape2(
    val water: WaterLayer
) : LandscapeView("life") {
    /**
     * Clock time at which playback last stopped. It stays 0 until the first pause, so the first
     * resume always exceeds the 10-minute gap in onLandscapePlayChange and repopulates.
     */
    private var lastActiveMs = 0L
    init {
        preloadTaskTimeoutMs = 2000
    }

    /**
     * The tables are held by the companion, so every instance shares them. Writes made by
     * spawnTitanic and createVessel into their Info objects therefore stay for later spawns and
     * for other instances.
     */
    companion object Statics {
        /**
         * The keys are compared by name in spawnWhale and adjustedWhaleDelay. Each entry's delay
         * is multiplied by 1000 before it is added to millisecond times.
         */
        val whaleInfos = hashMapOf(
            "Dolphin" to
                SplashAnimal.Companion.AnimalInfo(120f, FloatRange(50f, 300f), 6, 0.75f, 1.0f, 1.8f, FloatRange(0.8f, 1.6f), 0.6f, 1f),
            "KillerWhale" to
                SplashAnimal.Companion.AnimalInfo(360f, FloatRange(50f, 300f), 8, 0.8f, 1f, 1.8f, FloatRange(0.8f, 1.2f), 0.5f, 1.75f),
            "WhaleTail" to
                SplashAnimal.Companion.AnimalInfo(720f, FloatRange(50f, 300f), 8, 2f, 0f, 0.5f, FloatRange(0.7f, 1f), 1f, 0.5f),
            "WhaleProfile" to
                SplashAnimal.Companion.AnimalInfo(960f, FloatRange(50f, 300f), 20, 2.5f, -0.5f, -1.5f, FloatRange(0.8f, 1.1f), 1f, -2.6f)
        )

        /**
         * Name prefixes (Speedboat, Yacht, Sailing, Pirate) decide both the delay rules in
         * adjustedBoatDelay and the class that createVessel builds.
         */
        private val vesselInfos = hashMapOf<String, Info>(
            "Speedboat1" to SpeedboatInfo(9, -0.1f),
            "Speedboat2" to RacingBoatInfo(15, -0.1f),
            "Speedboat3" to RacingBoatInfo(12, -0.1f),
            "Speedboat4" to SpeedboatInfo(8, -0.1f),
            "Speedboat5" to RacingBoatInfo(12, -0.03f),
            "Speedboat6" to RacingBoatInfo(14, -0.2f),
            "Speedboat7" to SpeedboatInfo(9, -0.1f),
            "Speedboat8" to RacingBoatInfo(15, -0.15f),
            "Speedboat9" to SpeedboatInfo(9, -0.15f),
            "Yacht1" to YachtInfo(14, -.02f),
            "Yacht2" to YachtInfo(15, -.05f),
            "Yacht3" to YachtInfo(10, -.06f),
            "Yacht4" to YachtInfo(15, -.05f),
            "Yacht5" to YachtInfo(14, -.09f),
            "Yacht6" to YachtInfo(14, 0.0f),
            "Yacht7" to YachtInfo(14, -.02f),
            "SailingShip1" to YachtInfo(38, -.05f),
            "SailingShip2" to YachtInfo(35, -.05f),
            "PirateShip1" to YachtInfo(35, -.05f),
            "Boat1" to BoatInfo(240f, 30f, 18, -.05f),
            "Boat2" to BoatInfo(240f, 31f, 19, -.05f),
            "Boat3" to BoatInfo(240f, 32f, 20, -.05f),
            "Tugboat1" to BoatInfo(240f, 32f, 23, -.0f),
            "YellowSubmarine" to BoatInfo(900f, 40f, 16, -.2f),
            "Carrier1" to CargoShipInfo(360f, 100f, 100, -.03f),
            "Carrier2" to CargoShipInfo(360f, 100f, 100, -.01f),
            "Carrier3" to CargoShipInfo(360f, 100f, 100, -.02f),
            "Carrier4" to CargoShipInfo(360f, 100f, 100, -.15f),
            "Carrier5" to CargoShipInfo(360f, 100f, 100, -.13f),
            "Carrier6" to CargoShipInfo(360f, 100f, 100, -.14f),
            "Carrier7" to CargoShipInfo(360f, 100f, 100, -.02f),
            "Carrier8" to CargoShipInfo(360f, 100f, 100, -.06f),
            "ContainerShip1" to CargoShipInfo(360f, 100f, 100),
            "ContainerShip2" to CargoShipInfo(360f, 100f, 85),
            "ContainerShip3" to CargoShipInfo(360f, 100f, 80, -.01f),
            "MotorVessel" to CargoShipInfo(360f, 100f, 100),
            "Titanic" to Info(900f, 720f, FloatRange(750f, 750f), 0f, 150, 10000, -.18f),
            "Iceberg" to Info(900f, 360f, FloatRange(750.1f, 750.1f), 0f, 50, 10000, 0f),
            "Ferry1" to CargoShipInfo(360f, 100f, 75, -.06f),
            "Ferry2" to CargoShipInfo(360f, 100f, 85, -.12f)
        )

        /**
         * Each subclass fixes the remaining Info constructor arguments for its vessel class, so a
         * table entry supplies only the values that vary, mostly probability and delay correction.
         */
        class BoatInfo(maxLimit: Float, pixelsPerPi: Float, probability: Int, delayCorrection: Float) :
            Info(maxLimit, pixelsPerPi, FloatRange(400f, 1000f), 0f, probability, 50, delayCorrection)

        class SpeedboatInfo(probability: Int, delayCorrection: Float) :
            Info(60f, 150f, FloatRange(150f, 500f), -0.5f, probability, 0, delayCorrection)

        class RacingBoatInfo(probability: Int, delayCorrection: Float) :
            Info(60f, 150f, FloatRange(300f, 500f), -0.5f, probability, 0, delayCorrection)

        class YachtInfo(probability: Int, delayCorrection: Float) :
            Info(360f, 24f, FloatRange(400f, 1000f), 0f, probability, 0, delayCorrection)

        /**
         * delayCorrection defaults to 0 for entries that pass only three arguments.
         */
        class CargoShipInfo(minLimit: Float, pixelsPerPi: Float, probability: Int, delayCorrection: Float = 0f) :
            Info(minLimit, pixelsPerPi, FloatRange(1500f, 4400f), -0.6f, probability, 10000, delayCorrection)
    }


    /**
     * Millisecond time, keyed by vessel or animal name, at or after which onTick spawns that kind.
     * doAfterAttach creates an entry for every name.
     */
    private val nextSpawnTimes = HashMap<String, Long>()
    lateinit var spriteTree: SpriteTree
    /**
     * Stays 1 until doAfterAttach computes it; normalizeDelay divides by it.
     */
    private var timeScale = 1.0f
    /**
     * Starts from info.minLimit. Sailing vessels are first adjusted for wind. Sailing vessels and
     * speedboats then wait four times as long while the sine of the sun's elevation is negative.
     */
    private fun adjustedBoatDelay(name: String, info: Info): Float {
        var delay = info.minLimit
        if (isSailingVessel(name)) {
            delay = OceanBird.adjustForWind(view.context, delay)
        }
        val context = view.context
        val sunPos = context.getMomentModel().getAstro().sun
        // Converts elevation from degrees to radians for sin; for elevations between -180 and 180
        // the sine is negative exactly when the sun is below the horizon.
        val sunRadians = sunPos.elevation * 0.017453292f
        if (sin(sunRadians) < 0 && (isSailingVessel(name) || isSpeedboat(name))) {
            // Example: a delay of 360 becomes 1440.
            delay *= 4f
        }
        return delay
    }

    /**
     * The prefix tests ignore case, so "yacht1" would match as well as "Yacht1".
     */
    private fun isSailingVessel(name: String) =
        name.startsWith("Yacht", ignoreCase = true) ||
            name.startsWith("Sailing", ignoreCase = true) ||
            name.startsWith("Pirate", ignoreCase = true)

    private fun isSpeedboat(name: String) = name.startsWith("Speedboat", ignoreCase = true)

    /**
     * A sine in [0, 0.25) means an elevation from 0 up to about 14.5 degrees. With the sun that
     * low, dolphins get half their delay, for example 120 becomes 60.
     */
    private fun adjustedWhaleDelay(name: String, info: AnimalInfo): Float {
        val context = view.context
        val sunPos = context.getMomentModel().getAstro().sun
        val sunRadians = sunPos.elevation * 0.017453292f
        var delay = info.delay
        if (sin(sunRadians) >= 0 && sin(sunRadians) < 0.25 && name == "Dolphin") {
            delay *= 0.5f
        }
        return delay
    }

    /**
     * Applies [timeScale] to the whole cycle (delay plus crossing time)
     * and subtracts the crossing time again.
     */
    private fun normalizeDelay(delay: Float, pixelsInUnit: Float): Float =
        (delay + pixelsInUnit - pixelsInUnit * timeScale) / timeScale

    /**
     * Marks the sprites resource as in use with the landscape expiration age, builds a sprite tree
     * load task, and reports its start to the landscape.
     */
    override fun doCreatePreloadTask(): Task {
        val localPath = "ocean"
        val baseUrl = "http://assets.example/landscape/$localPath"
        val landscapePath = "appdata/landscape/$localPath"
        val relativePath = AppdataServer.buildRelativePathForLandscapeResource("$localPath/sprites")
        YoRepository.getAppDataRepository().markFileUsage(relativePath, AppdataRepository.LANDSCAPE_EXPIRATION_AGE_MS)
        val preloadTask = SpriteTreeLoadTask(renderer, "sprites", 0, baseUrl, landscapePath)
        preloadTask.setMode(2)
        preloadTask.setFilter(12)
        preloadTask.onStartSignal.add(object : EventListener<Event> {
            override fun onEvent(value: Event) {
                landscape.contentLoadTaskStart(preloadTask)
            }
        })
        // spriteTree is assigned only when the task was neither cancelled nor failed, so it can
        // stay uninitialized; doDispose checks for that.
        preloadTask.setOnFinishCallbackFun {
            if (!preloadTask.isCancelled() && preloadTask.getError() == null) {
                this@OceanLandscape2.spriteTree = checkNotNull(preloadTask.spriteTree)
            }
        }
        return preloadTask
    }
    /**
     * A camera pitch above 13 suppresses dolphins and one above 16 suppresses whale tails; other
     * animals spawn at any pitch.
     */
    private fun spawnWhale(name: String, info: AnimalInfo) {
        val cameraDistance = context.getCamera().distance
        val cameraPitch = cameraDistance.pitch.getValue()
        if (cameraPitch > 13f && name == "Dolphin") return
        if (cameraPitch > 16f && name == "WhaleTail") return

        // The animal is aligned before it is added to the container, and its splash starts only
        // after it is attached.
        val whale = SplashAnimal(this, name, info)
        whale.alignToContainer()
        container.addChild(whale)
        whale.startSplash()

        // A dolphin brings two companions, each after its own random delay below 1400 ms.
        if (name == "Dolphin") {
            for (i in 0 until 2) {
                landscape.threadController.postDelayed({
                    // The posted callback can run after this view is disposed; the check stops it
                    // from adding children then.
                    if (this.isDisposed) return@postDelayed
                    val friend = SplashAnimal(this, name, info)
                    friend.alignToContainer()
                    container.addChild(friend)
                    friend.startSplash()
                }, Random.nextLong(1400))
            }
        }
    }
    /**
     * Undoes the registrations from doAfterAttach and removes every child. nextSpawnTimes keeps
     * its values for a later attach.
     */
    override fun doDetach() {
        context.ticker.onTick.remove(this::onTick)
        view.landscape.onPlayChange.remove(::onLandscapePlayChange)
        container.removeChildren()
    }

    private fun onLandscapePlayChange(e: Any?) {
        if (view.landscape.isPlay) {
            val timeMs = Clock.now()
            // Example: paused at minute 0 and resumed at minute 12 gives 720000 ms, above 600000,
            // so the scene is cleared and repopulated. Resumed at minute 5, the vessels on screen
            // are kept.
            if (timeMs - lastActiveMs > 600000/*10 minutes*/) {
                container.removeChildren()
                spawnDueVessels(timeMs)
            }
        } else {
            lastActiveMs = Clock.now()
        }
    }

    override fun doAfterAttach() {
        // With life disabled, nothing is scheduled or registered and nextSpawnTimes stays empty.
        if (DebugFlags.disableLife) return
        // Every name must have an entry before onTick is registered, because onTick throws on a
        // missing key.
        for ((name, info) in vesselInfos) {
            // A time of 0 is due at once; spawnDueVessels replaces these vessel entries, and the
            // animal entries are overwritten further down.
            nextSpawnTimes[name] = 0
        }

        for ((name, info) in whaleInfos) {
            nextSpawnTimes[name] = 0L
        }

        // Sums each vessel's share of its cycle spent crossing, pixels / (pixels + delay).
        // timeScale is still 1 at this point, so the delays are not normalized yet.
        val totalVesselWeight = vesselInfos.entries.fold(0f) { sum, (name, info) ->
            val pixels = SeaCreature.computePixelsPerUnit(view, info)
            sum + pixels / (pixels + adjustedBoatDelay(name, info))
        }

        // Example: a total weight of 3.5 gives 0.317 / 0.5 = 0.634. A larger total gives a smaller
        // scale, and normalizeDelay then stretches the delays, which thins out a crowded catalog.
        timeScale = 0.317f / (totalVesselWeight / 7f)

        val t = Clock.now()
        // Runs after timeScale is set, so the initial population already uses normalized delays.
        spawnDueVessels(t)

        scheduleTitanic()

        for ((name, info) in whaleInfos) {
            // The first appearance falls at a random point within one full delay; a delay of 120
            // with a random value of 0.5 gives 60000 ms after t.
            val delay = adjustedWhaleDelay(name, info) * 1000 * Random.nextFloat()
            nextSpawnTimes[name] = t + delay.toLong()
        }

        // onTick is registered last, after every name has an entry.
        context.ticker.onTick.add(this::onTick)
        view.landscape.onPlayChange.add(::onLandscapePlayChange)
    }

    /**
     * Returns how many vessel creations were requested. Each vessel is either spawned now with
     * probability equal to its weight, or scheduled for later.
     */
    fun spawnDueVessels(t: Long): Int {
        var result = 0
        for ((name, info) in vesselInfos) {
            val pixels = SeaCreature.computePixelsPerUnit(view, info)
            // normalizeDelay computes (delay + pixels − pixels × timeScale) / timeScale. Example:
            // delay 60, pixels 150, timeScale 0.5 gives (60 + 150 − 75) / 0.5 = 270.
            val delay = normalizeDelay(adjustedBoatDelay(name, info), pixels)
            // Continuing the example, 150 / (150 + 270) ≈ 0.357 is the chance that this vessel
            // spawns now.
            val weight = kotlin.math.min(pixels/(pixels + delay), 1f)
            val rand = Random.nextFloat()
            if (weight > 1) {
                val n = weight.roundToInt()
                if (n > 0) {
                    var i = 0
                    do {
                        createVessel(name, info, LANDSCAPE, t, true, true)
                        result++
                        i++
                    } while (i < n)
                }
            } else {
                // When the vessel is created, createVessel sets its next time. When it is not, the
                // next time is a random point within the normalized delay, for example 270 × 1000
                // × 0.4 = 108000 ms after t.
                if (Random.nextFloat() < weight) {
                    createVessel(name, info, LANDSCAPE, t, true, true)
                    result++
                } else {
                    nextSpawnTimes[name] = t + (delay * 1000 * rand).toLong()
                }
            }
        }
        return result
    }

    private fun scheduleTitanic() {
        val locationInfo = checkNotNull(context.getLocation().getInfo())
        val info = landscape.requestInfo()
        val json = info.getCustomJson()
        var titanicTimestamp = JsonUtil.getLong(json, "titanicTimestamp", 0L)
        val timezoneMinutes = locationInfo.getTimeZone()

        val time = TimeUtils.getLocalNow(timezoneMinutes)
        // 2*24*3600*1000 is 172800000 ms, two days. A stored timestamp inside that window ends the
        // method with nothing spawned or written.
        if (titanicTimestamp > 0 && time - titanicTimestamp < 2*24*3600*1000) {
            return
        }
        // The copy gets the new timestamp but is written back only in the two spawning branches
        // below; otherwise the stored value is unchanged.
        val map = JsonUtil.Maps.toMutableMap(json)

        JsonUtil.setLong(map, "titanicTimestamp", time)
        val localDate = (TimeUtils.getLocalDate(time))
        val utcLocalDateMs = TimeUtils.localToUtc(localDate, timezoneMinutes)
        CrashReporter.info("localDate=" + TimeUtils.formatDateTime(localDate))
        CrashReporter.info("timestamp=$titanicTimestamp")
        var localDeltaMs = 0L
        var todayWeekDay = TimeUtils.getDayOfWeek(localDate)
        // On weekday 2, the branch logged as tuesday, the Titanic spawns only if the local time is
        // still before that day's sunrise, and the method returns either way.
        if (todayWeekDay == 2) {
            val sunRiseSet = SunRiseSet(locationInfo.getEarthPosition(), utcLocalDateMs, timezoneMinutes, "sunRiseSet")
            val sunriseLocalTime = localDate + sunRiseSet.getSunriseTimeMs()
            CrashReporter.info("tuesday, sunriseLocalTime=" + TimeUtils.formatDateTime(sunriseLocalTime))
            if (time < sunriseLocalTime) {
                // The timestamp is saved even when the context is not live, so the next two days
                // are skipped in that case too.
                if (context.isLive()) {
                    spawnTitanic(true)
                }
                info.setCustomJson(JsonObject(map))
                info.apply()
                return
            }
        }

        CrashReporter.info("todayWeekDay=$todayWeekDay")
        // Offset examples: weekday 1 gives 0 days, 3 gives 5 days and 7 gives 1 day.
        localDeltaMs += (8 - todayWeekDay) % 7 * 86400000L
        val localMonday = localDate + localDeltaMs
        CrashReporter.info("localMonday=" + TimeUtils.formatDateTime(localMonday))
        val utcLocalMondayDateMs = TimeUtils.localToUtc(localMonday, timezoneMinutes)
        val sunRiseSet = SunRiseSet(locationInfo.getEarthPosition(), utcLocalMondayDateMs, timezoneMinutes, "sunRiseSet")
        val sunsetLocalTime = localMonday + sunRiseSet.getSunsetTimeMs()
        CrashReporter.info("monday sunsetLocalTime=" + TimeUtils.formatDateTime(sunsetLocalTime))
        // 1800000 ms is 30 minutes after that sunset.
        if (time > sunsetLocalTime + 1800000L) {
            if (context.isLive()) {
                spawnTitanic(true)
            }
            info.setCustomJson(JsonObject(map))
            info.apply()
        }
    }

    /**
     * sunkState places both objects at depth 1800 instead of 750, and the iceberg always sits 0.1
     * behind the ship. The new ranges and limits are written into the shared table entries.
     * adjustDelta false lets both names through createVessel. updateTimers false leaves
     * nextSpawnTimes alone and skips startSplash there, so the splashes are started here.
     */
    fun spawnTitanic(sunkState: Boolean) {
        val iceberg = checkNotNull(vesselInfos["Iceberg"])
        val titanic = checkNotNull(vesselInfos["Titanic"])

        if (sunkState) {
            iceberg.zRange = FloatRange(1800.1f, 1800.1f)
            iceberg.maxLimit = 300f

            titanic.zRange = FloatRange(1800f, 1800f)
            titanic.maxLimit = 600f
        } else {
            iceberg.zRange = FloatRange(750.1f, 750.1f)
            iceberg.maxLimit = 300f

            titanic.zRange = FloatRange(750f, 750f)
            titanic.maxLimit = 600f
        }
        val mode = SeaCreature.Holder.Mode.OFFSCREEN_INSTANT
        // Iceberg has no branch of its own in createVessel and is built by the final branch.
        // Titanic is built as a Ship, which the cast relies on.
        val icebergVessel = checkNotNull(createVessel("Iceberg", iceberg, mode, context.ticker.getTimeMs(), false, false))
        val ship = checkNotNull(createVessel("Titanic", titanic, mode, context.ticker.getTimeMs(), false, false)) as Ship
        // The iceberg takes its direction from the ship (direction 1 maps to true) and is placed
        // again so its position matches that direction.
        icebergVessel.initDirection(ship.getDirection() == 1)
        icebergVessel.placeForMode(mode)
        ship.iceberg = icebergVessel

        // With sound off, respawnSpeedboats returns early for these two objects.
        icebergVessel.isSoundEnabled = false
        ship.isSoundEnabled = false
        icebergVessel.startSplash()
        ship.startSplash()
    }

    /**
     * Vessel timers are reset inside createVessel. Animal timers are reset here with a factor in
     * [0.75, 1.25). For Titanic and Iceberg, createVessel returns null without touching the timer,
     * so their entries stay due.
     */
    fun onTick(e: Event) {
        val ticker = context.ticker
        for ((name, info) in vesselInfos) {
            val t = ticker.getTimeMs()
            val spawnTime = checkNotNull(nextSpawnTimes[name])
            if (t >= spawnTime) {
                createVessel(name, info, OFFSCREEN_INSTANT, ticker.getTimeMs(), true, true)
            }
        }
        for ((name, info) in whaleInfos) {
            val t = ticker.getTimeMs()
            val spawnTime = checkNotNull(nextSpawnTimes[name])
            if (t >= spawnTime) {
                spawnWhale(name, info)
                // Example: a delay of 120 with a random value of 0.9 gives a factor of 1.2, so the
                // next appearance is 144000 ms later.
                val delay = adjustedWhaleDelay(name, info) * 1000 * (1 + 0.25f * 2 * (Random.nextFloat() - 0.5f))
                nextSpawnTimes[name] = ticker.getTimeMs() + delay.toLong()
            }
        }
    }

    override fun doDispose() {
       if (this::spriteTree.isInitialized) {
           spriteTree.dispose()
       }
    }

    private fun createVessel(vesselName: String, info: Info, mode: Mode, timeMs: Long, adjustDelta: Boolean, updateTimers: Boolean) : SeaCreature? {
        if (vesselName == "YellowSubmarine") return null

        // adjustDelta is true for every timer-driven spawn, so Titanic and Iceberg are created
        // only through spawnTitanic.
        if (adjustDelta && (vesselName=="Titanic" || vesselName=="Iceberg")) return null

        val vessel: SeaCreature
        if (vesselName == "Titanic") {
            vessel = Ship(this, vesselName, info)
        }
        else if (vesselName == "YellowSubmarine") {
            vessel = SplashVariant(this, vesselName, info)
        }
        else if (isSpeedboat(vesselName)) {
            // Gives a maxLimit between 120 and 180; a random value of 0.75 yields 1.1 × 150 = 165.
            // The value is stored in the shared Info.
            info.maxLimit = (1 + (Random.nextFloat() - 0.5f) * 0.4f) * 150f
            vessel = SeagullBird(this, vesselName, info)
        }
        else if (isSailingVessel(vesselName)) {
            vessel = OceanBird(this, vesselName, info)
        }
        else {
            vessel = SmallFish(this, vesselName, info)
        }
        vessel.placeForMode(mode)
        container.addChild(vessel)
        // updateTimers is false only for the calls from spawnTitanic.
        if (updateTimers) {
            vessel.startSplash()
            val scale = vessel.pixelsPerUnit
            val rand = 1 + 0.25f * 2 * (Random.nextFloat() - 0.5f)
            if (mode == OFFSCREEN_DELAYED || mode == OFFSCREEN_LANDSCAPE || mode == OFFSCREEN_INSTANT) {
                // Off-screen spawns wait the full crossing plus the normalized delay, for example
                // 270 + 150 = 420 s, times 1000 and the random factor in [0.75, 1.25).
                val delay = normalizeDelay(adjustedBoatDelay(vesselName, info), scale) + scale
                nextSpawnTimes[vesselName] = timeMs + (delay * 1000 * rand).toLong()
            }
            else {
                // A vessel placed in the landscape only needs to finish the rest of its crossing,
                // scale × (1 − screenFraction). With screenFraction 0.4 this gives 270 + 90 = 360
                // s, counted from Clock.now() rather than timeMs.
                val delay = normalizeDelay(adjustedBoatDelay(vesselName, info), scale) + scale*(1 - vessel.screenFraction)
                nextSpawnTimes[vesselName] = Clock.now() + (delay*1000*rand).toLong()
            }
        }
        return vessel
    }

    /**
     * Removes every child but keeps nextSpawnTimes, so spawning continues on the next due ticks.
     */
    fun clear() {
        container.removeChildren()
    }

    override fun doLandscapeContextChange(delta: ContextDelta) {
        super.doLandscapeContextChange(delta)
        // In winter the container is hidden, but the timers and spawning continue.
        val isWinter = context.getAppearance().getSeasonId() == "winter"
        container.setVisible(!isWinter)
    }

    fun spawnYacht4(sunkState: Boolean = false) {
        val yacht = vesselInfos["Yacht4"] as Info
        val seaCreature = OceanBird(this, "Yacht4", yacht)
        seaCreature.setDirection(2)
        seaCreature.setWorldZ(500f)

        // The point at 39% of the stage width is converted into container coordinates, so the
        // yacht appears at that screen position whatever the container's offset.
        var globalX = context.stage.getWidth() * 0.39f
        var globalPoint = Point(globalX, 0f)
        var localPoint = container.globalToLocal(globalPoint, globalPoint)
        seaCreature.setScreenX(localPoint.x)
        container.addChild(seaCreature)
        // Without sunkState the yacht is added but its splash is not started; no spawn timer is
        // touched in either case.
        if (sunkState) {
            seaCreature.startSplash()
        }
    }

    /**
     * Only "titanic" is handled, spawning the ship at the shallower depth; true tells the caller
     * the event was consumed.
     */
    override fun doSpecialEvent(name: String): Boolean {
        if (name == "titanic") {
            spawnTitanic(false)
            return true
        }
        return false
    }


    /**
     * Picks two random speedboat names, which may be the same, and spawns one at once and one in
     * delayed mode. Both calls reset that name's timer, and the later call wins when the names
     * match.
     */
    fun respawnSpeedboats(vessel : SeaCreature) {
        if (!vessel.isSoundEnabled) {
            return
        }
        val speedboat = arrayOf("Speedboat1", "Speedboat2", "Speedboat3", "Speedboat4", "Speedboat5", "Speedboat6", "Speedboat7", "Speedboat8", "Speedboat9")
        val name1 = speedboat[Random.nextInt(9)]
        val name2 = speedboat[Random.nextInt(9)]
        val info1 = checkNotNull(vesselInfos[name1])
        createVessel(name1, info1, OFFSCREEN_INSTANT, context.ticker.getTimeMs(), true, true)

        val info2 = checkNotNull(vesselInfos[name2])
        createVessel(name2, info2, OFFSCREEN_DELAYED, context.ticker.getTimeMs(), true, true)
    }

}
