package app.landscape;

import time.TimeUtils;
import java.util.Calendar;

import font.FontStyle;
import geo.Location;
import moment.MomentModel;
import platform.Clock;
import records.WeatherRecord;
import render.GlRenderer;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.Stage;
import rs.lib.sound.SoundManager;
import z6.Shader;

/**
 * What a landscape is shown with: the renderer and the moment, and what follows from them: the
 * weather, the light and the fog, the day and the season, a ticker, and the render options. Each
 * change of the moment is told on onChange with a ContextDelta.
 */
public class LandscapeViewModel {
    public final GlRenderer renderer;
    public final MomentModel momentModel;
    public final Signal<DeltaEvent> onChange = new Signal<>();
    public final Ticker ticker = new Ticker();
    public final context.StageContext stageContext = new context.StageContext();
    public final WeatherModel weatherController = new WeatherModel();
    /**
     * The same object as weatherController.
     */
    public final WeatherModel weatherModel = weatherController;
    public final Fog fog = new Fog();
    public final Light light = new Light();
    public final DayTime daylight = new DayTime();
    public final DayTime dayTime = daylight;
    public FontStyle mediumFontStyle;
    public FontStyle smallFontStyle;
    public float userParallax;
    public final SoundManager soundManager;
    public final SoundManager soundPlayer;
    public final TimeModel timeModel = new TimeModel();
    private final Environment environment = new Environment();
    private final Camera camera = new Camera();
    /**
     * On until it is set off.
     */
    private boolean highQuality = true;
    private boolean magicParallax;

    public LandscapeViewModel(GlRenderer renderer, MomentModel momentModel) {
        this(renderer, momentModel, null);
    }

    /**
     * @param soundManager the sounds' manager; null for one of its own
     */
    public LandscapeViewModel(GlRenderer renderer, MomentModel momentModel, SoundManager soundManager) {
        // A given manager is shared; only on null is one made here.
        this.soundManager = soundManager != null ? soundManager : new SoundManager(core.AppComponents.get().getContext());
        soundPlayer = this.soundManager;
        this.renderer = renderer;
        this.momentModel = momentModel;
        // Filled once before listening, so the values are set before the first change.
        update();
        momentModel.onChange.add(e -> {
            apply();
            return null;
        });
        // The ticker follows the renderer's frames.
        renderer.getOnFrame().add(e -> {
            ticker.tick();
            return null;
        });
    }

    private void update() {
        float elevation = momentModel.getAstro().sun.elevation;
        weatherController.weather.set(momentModel.getRecord());
        daylight.elevation = elevation;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(momentModel.getMoment().getTime());
        // Calendar months count from 0: December gives 12 / 3 % 4 = 0, winter; March gives 1,
        // spring. The month is read in the device's default time zone.
        int season = (calendar.get(Calendar.MONTH) + 1) / 3 % 4;
        // South of the equator the season moves by two, e.g. June's summer becomes winter; without
        // location info the northern season is kept.
        if (momentModel.getLocation().getInfo() != null && momentModel.getLocation().getInfo().getEarthPosition().getLatitude() < 0) season = (season + 2) % 4;
        environment.season = new String[]{"winter", "spring", "summer", "autumn"}[season];
        // Daylight is white, the night a dim blue, with twilight between -6° and 6°.
        float day = Math.max(0f, Math.min(1f, (elevation + 6f) / 12f));
        // At elevation 0, day is 0.5, and each channel goes halfway: 0x404060 to 0xffffff gives
        // 0xa0a0b0.
        light.ambientColor = mix(0x404060, 0xffffff, day);
        Sky sky = weatherController.weather.sky;
        // Rain gives 3000 m; otherwise 50000 m falls by 40000 with cloud cover, e.g. cover 0.5
        // gives 30000.
        fog.distance = sky.precipitation.isRain() ? 3000f : 50000f - 40000f * sky.cloudCover();
        fog.color = mix(0x202030, 0xc8d0d8, day);
    }

    /**
     * Tells of the moment as it is now, as a change of all.
     */
    public void apply() {
        update();
        ContextDelta delta = new ContextDelta();
        delta.all = true;
        onChange.dispatch(new DeltaEvent(delta));
    }

    /**
     * The hour of the day shown.
     */
    public class TimeModel {
        /**
         * Sets the moment to this hour (0..24) of its day, as the place's clocks read it.
         */
        public void setLocalRealHour(float hour) {
            rs.lib.mp.time.Moment moment = momentModel.getMoment();
            // The zone offset is taken in minutes, times 60000 ms, so the day is found in local
            // time before the hour is added.
            moment.setLocalTime(TimeUtils.INSTANCE.getLocalDate(moment.getTime() + moment.getTimeZone() * 60000L) + TimeUtils.INSTANCE.offsetToMillis(hour));
        }
    }

    /**
     * Mixes the three 8-bit channels linearly, f = 0 giving from and 1 giving to; bits above 23
     * are dropped.
     */
    private static int mix(int from, int to, float f) {
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = from >> shift & 255;
            int b = to >> shift & 255;
            result |= Math.round(a + (b - a) * f) << shift;
        }
        return result;
    }

    /**
     * The wind speed in m/s, positive when it blows to the east.
     */
    public float getWindSpeed() {
        Wind wind = weatherController.weather.wind;
        // The sign follows the direction: under 180° the speed is negated, e.g. 90° at 5 m/s gives
        // -5.
        return wind.direction.value() < 180 ? -wind.speed : wind.speed;
    }

    public float windSpeed() {
        return getWindSpeed();
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /**
     * Gives the shader the fog that an object at distance z is seen through.
     */
    public void applyAtmosphere(Shader shader, float z) {
        float[] ct = new float[20];
        applyColorTransform(ct, z);
        // The r, g and b multipliers, then the r, g and b fog offsets.
        shader.setUniform("atmosphere", new float[]{ct[0], ct[6], ct[12], ct[4], ct[9], ct[14]}, 1);
    }

    public Weather weather() {
        return weatherController.weather;
    }

    public Environment environment() {
        return environment;
    }

    public Environment getAppearance() {
        return environment;
    }

    public Location getLocation() {
        return momentModel.getLocation();
    }

    public MomentModel getMomentModel() {
        return momentModel;
    }

    public Camera getCamera() {
        return camera;
    }

    public Stage getStage() {
        return renderer.getStage();
    }

    /**
     * The GL view's area, in its pixels.
     */
    public Stage getView() {
        return renderer.getStage();
    }

    public Stage getStageModel() {
        return renderer.getStage();
    }

    public boolean isLive() {
        return momentModel.getMoment().isLive();
    }

    public void setHighQuality(boolean value) {
        highQuality = value;
    }

    public boolean isHighQuality() {
        return highQuality;
    }

    public void setMagicParallax(boolean value) {
        magicParallax = value;
    }

    public boolean isParallaxEnabled() {
        // On with magic parallax, or with any positive user parallax.
        return magicParallax || userParallax > 0;
    }

    /**
     * Fills the colour transform (a 4 x 5 colour matrix, row by row: r, g, b, a and offset) of an
     * object at distance z: lit by the ambient light, and faded into the fog colour with the
     * distance.
     */
    public void applyColorTransform(float[] ct, float z) {
        // z at or under 0 gives no fog, and a distance at or under 0 fogs fully; z equal to the
        // distance gives 1 - e^-1, about 0.63.
        float fogFactor = fog.distance <= 0 ? 1 : (float) (1 - Math.exp(-Math.max(0, z) / fog.distance));
        // ct needs at least 19 entries; all are zeroed, so the terms not set below stay 0.
        java.util.Arrays.fill(ct, 0);
        for (int i = 0; i < 3; i++) {
            // Red is bits 16 to 23, so the shift runs 16, 8, 0 for r, g, b; the multipliers land
            // at 0, 6, 12 and the offsets at 4, 9, 14.
            ct[i * 6] = (light.ambientColor >> (16 - 8 * i) & 255) / 255f * (1 - fogFactor);
            ct[i * 5 + 4] = (fog.color >> (16 - 8 * i) & 255) / 255f * fogFactor;
        }
        // Alpha passes through unchanged.
        ct[18] = 1;
    }

    public void updateColorTransform(float[] ct, float z) {
        applyColorTransform(ct, z);
    }

    public static void updateColorTransform(LandscapeViewModel context, float[] ct, float z) {
        context.applyColorTransform(ct, z);
    }

    /**
     * Ticks at each frame of the renderer.
     */
    public static class Ticker {
        public final Signal<Event> onTick = new Signal<>();
        public final Signal<Event> onFrame = onTick;
        public long deltaMs;
        private long timeMs = Clock.INSTANCE.now();

        void tick() {
            long now = Clock.INSTANCE.now();
            // The first tick counts from when the ticker was built.
            deltaMs = now - timeMs;
            timeMs = now;
            onTick.dispatch(new Event());
        }

        public long getTimeMs() {
            return timeMs;
        }
    }

    public static class WeatherModel {
        public final Weather weather = new Weather();

        public Weather getCurrentWeather() {
            return weather;
        }
    }

    /**
     * The current weather of the moment's location; not loaded until a record has come.
     */
    public static class Weather {
        public boolean isLoaded;
        public final Value temperature = new Value();
        public final Wind wind = new Wind();
        public final Sky sky = new Sky();

        void set(WeatherRecord record) {
            // A null record resets everything: NaN for readings, 0 for speed, cover and intensity,
            // a clear sky and no rain.
            isLoaded = record != null;
            temperature.value = record == null ? Float.NaN : record.getTemperature();
            wind.speed = record == null ? 0 : record.getWind().getSpeed();
            wind.direction.value = record == null ? Float.NaN : record.getWind().getDirection();
            wind.gust.value = record == null ? Float.NaN : record.getWind().getGust();
            sky.cloudCover = record == null ? 0 : record.getSky().getCloudCover();
            sky.clouds.kind = record == null ? "clear" : record.getSky().getClouds();
            // Only the exact string "rain" counts as rain.
            sky.precipitation.rain = record != null && record.getSky().getPrecipitation().equals("rain");
            sky.precipitation.intensity = record == null ? 0 : record.getSky().getIntensity();
        }
    }

    public static class Value {
        /**
         * NaN until set, meaning no reading.
         */
        float value = Float.NaN;

        public float getValue() {
            return value;
        }

        public float value() {
            return value;
        }
    }

    public static class Wind {
        public float speed;
        public final Value direction = new Value();
        public final Value gust = new Value();
    }

    public static class Sky {
        float cloudCover;
        public final Clouds clouds = new Clouds();
        public final Precipitation precipitation = new Precipitation();

        public float cloudCover() {
            return cloudCover;
        }
    }

    public static class Clouds {
        public String kind = "clear";

        public boolean isPresent() {
            return !kind.equals("clear");
        }
    }

    public static class Precipitation {
        boolean rain;
        float intensity;

        public boolean isRain() {
            return rain;
        }

        public float intensity() {
            return intensity;
        }
    }

    public static class Fog {
        public int color;
        float distance;

        /**
         * How far one sees, in meters.
         */
        public float distance() {
            return distance;
        }
    }

    public static class Light {
        int ambientColor;

        public int ambientColor() {
            return ambientColor;
        }

        public int getColor() {
            return ambientColor;
        }
    }

    /**
     * Night is the sun under the horizon; dark is the sun 6° under it, past the twilight.
     */
    public static class DayTime {
        float elevation;

        public boolean isNight() {
            // -0.833° is the standard sunrise elevation: the sun's upper edge on the horizon, with
            // refraction.
            return elevation < -0.833f;
        }

        public boolean isDark() {
            return elevation < -6;
        }
    }

    public static class Environment {
        public String season;

        public String getSeasonId() {
            return season;
        }
    }

    /**
     * The camera's pitch over the scene, in degrees.
     */
    public static class Camera {
        public final Distance distance = new Distance();

        public static class Distance {
            public final Value pitch = new Value();

            Distance() {
                // Pitch starts at 0, whereas other Values start at NaN.
                pitch.value = 0;
            }
        }
    }
}
