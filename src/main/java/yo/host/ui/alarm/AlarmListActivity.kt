package yo.host.ui.alarm

import androidx.appcompat.app.AppCompatActivity

/**
 * The alarm list that a landscape's "openAlarmClock" opens. The app keeps no alarms, so the list
 * is empty.
 */
class AlarmListActivity : AppCompatActivity()
