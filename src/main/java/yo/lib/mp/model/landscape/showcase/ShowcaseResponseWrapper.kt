/*
 * Pairs the raw showcase JSON text with the model parsed from it.
 */
package yo.lib.mp.model.landscape.showcase

data class ShowcaseResponseWrapper(
    val json: String,
    val serverShowcase: ServerShowcaseModel,
)
