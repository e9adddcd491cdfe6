package common

/**
 * A value being loaded: while isLoading it may be absent, and after a failed load it is null.
 */
class Resource<T>(val isLoading: Boolean, val data: T?)
