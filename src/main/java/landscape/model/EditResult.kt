/*
 * Two nullable fields: a landscape id and details text.
 */
package landscape.model

class EditResult {
    var landscapeId: String? = null
    var details: String? = null
}
