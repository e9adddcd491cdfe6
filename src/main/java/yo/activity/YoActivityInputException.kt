package yo.activity

/**
 * A launch intent that the app can't read.
 */
class YoActivityInputException(message: String) : Exception(message)
