package data

import androidx.lifecycle.LiveData

/**
 * Live data that its owner emits events through.
 */
class EventLiveData<T> : LiveData<T>() {
    fun emit(value: T) {
        setValue(value)
    }
}
