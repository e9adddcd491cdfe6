package app.station

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import app.station.weather.StationWeatherFragment
import app.widgets.buildTitle
import stations.StationsMapViewModel
import yo.app.R

/**
 * The stations map: the stations near the home location, one button each; the chosen station's
 * title and, in StationWeatherFragment, its weather. The start command opens it by name.
 */
class StationsMapActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.stations_map)
        val viewModel = ViewModelProviders.of(this).get(StationsMapViewModel::class.java)
        val list = findViewById<LinearLayout>(R.id.stations)
        val title = findViewById<TextView>(R.id.station_title)
        viewModel.stationsEvent.add { stations ->
            list.removeAllViews()
            for (station in stations) {
                list.addView(Button(this).apply {
                    text = station.name
                    setOnClickListener {
                        title.text = buildTitle(station)
                        viewModel.select(station)
                    }
                })
            }
        }
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.station_weather, StationWeatherFragment()).commit()
        }
    }
}
