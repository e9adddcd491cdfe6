/*
 * Names one landscape of a showcase group by its catalogue id.
 */
package yo.lib.model.landscape.api.showcase.model

class ShowcaseLandscapeModel(val id: String)
