package qd

/**
 * The user's account session; a location names a part of the user's landscape storage.
 */
class AuthSession {
    enum class Location { MY }
}
