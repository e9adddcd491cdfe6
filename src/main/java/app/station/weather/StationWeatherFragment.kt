/*
 * Shows the weather summary from the activity-scoped StationsMapViewModel, which other fragments
 * of the same activity share. doCreateView subscribes to stateEvent. Each state then shows
 * progress while loading, hides text and icon, and shows them again when data is present. The view
 * model is started in onStart and stopped in onStop. The observer is removed in onDestroyView, so
 * no state reaches a destroyed view.
 */
package app.station.weather

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import common.Resource
import app.logging.AppLog
import fragment.BaseFragment
import icons.WeatherIconsHolder
import res.LayoutIds
import res.ViewIds
import stations.StationsMapViewModel
import stations.WeatherSummary
import ui.ViewUtils

class StationWeatherFragment : BaseFragment() {
  private lateinit var rootView: ViewGroup
  private lateinit var viewModel: StationsMapViewModel
  /**
   * The lambda is kept in a field so the same reference can be removed later. checkNotNull throws
   * if a null state is dispatched.
   */
  private val stateObserver: (Resource<WeatherSummary>?) -> Unit = { bindState(checkNotNull(it)) }

  private fun getTextView(): TextView {
    return rootView.findViewById(ViewIds.text)
  }

  private fun getIconView(): ImageView {
    return rootView.findViewById(ViewIds.icon)
  }

  private fun getProgressView(): View {
    return rootView.findViewById(ViewIds.progress)
  }

  private fun bindState(state: Resource<WeatherSummary>) {
    ViewUtils.setVisible(getProgressView(), state.isLoading)
    // Text and icon are hidden first, so a state without data shows at most the progress view.
    ViewUtils.setVisible(getTextView(), false)
    ViewUtils.setVisible(getIconView(), false)
    state.data?.let { bindWeather(it) }
  }

  private fun bindWeather(weather: WeatherSummary) {
    // A null or empty text leaves the text view hidden, while the icon is still shown.
    val hasText = !weather.text.isNullOrEmpty()
    ViewUtils.setVisible(getTextView(), hasText)
    if (hasText) {
      getTextView().text = weather.text
    }

    ViewUtils.setVisible(getIconView(), true)
    // The drawable id is the holder's base resource id plus weather.iconId, treated as an offset.
    getIconView().setImageResource(WeatherIconsHolder.instance.baseResId() + weather.iconId)
  }

  override fun doCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    AppLog.info("StationWeatherFragment", "doCreateView")
    rootView = inflater.inflate(LayoutIds.stationWeather, container, false) as ViewGroup
    // Scoping to the activity returns the same view model instance that other fragments of that
    // activity get.
    viewModel = ViewModelProviders.of(requireActivity()).get(StationsMapViewModel::class.java)
    viewModel.stateEvent.add(stateObserver)
    return rootView
  }

  override fun onDestroyView() {
    AppLog.info("StationWeatherFragment", "onDestroyView")
    // Unsubscribing here pairs with the add in doCreateView, so a recreated view never has two
    // observers registered.
    viewModel.stateEvent.remove(stateObserver)
    super.onDestroyView()
  }

  override fun onStart() {
    super.onStart()
    viewModel.start()
  }

  override fun onStop() {
    viewModel.stop()
    super.onStop()
  }
}
