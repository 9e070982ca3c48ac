/*
 * Maps creature names to builders and makes a new creature on each call. The map is filled once in
 * init with seven names. create looks the name up and returns that builder's new instance, or logs
 * an error and returns null for an unknown name.
 */
package yo.lib.gl.town.man

import java.util.HashMap

import app.common.Log2

import yo.lib.gl.town.cat.Cat
import yo.lib.gl.town.creature.StreetCreature
import yo.lib.gl.town.creature.StreetCreatureContext
import yo.lib.gl.town.dog.Dog
import yo.lib.gl.town.man.moroz.Moroz

object ClassicCreatureFactory {
    /**
     * Only the four human names; "moroz", "cat" and "dog" are in the map but not in this list.
     */
    @JvmField
    val MAN_NAMES = arrayOf(
            "gentleman",
            "woman",
            "girl",
            "boy"
    )

    /**
     * Keys are the exact lowercase names passed to create, so the lookup is case-sensitive.
     */
    private val map: HashMap<String, CreatureBuilder>

    init {
        val map = HashMap<String, CreatureBuilder>()
        map["gentleman"] = object: CreatureBuilder() {
            override fun create(creatureContext: StreetCreatureContext): Man = Gentleman(creatureContext)
        }
        map["moroz"] = object: CreatureBuilder() {
            override fun create(creatureContext: StreetCreatureContext): Man = Moroz(creatureContext)
        }
        map["woman"] = object: CreatureBuilder() {
            override fun create(creatureContext: StreetCreatureContext): Man = Woman(creatureContext)
        }
        map["girl"] = object: CreatureBuilder() {
            override fun create(creatureContext: StreetCreatureContext): Man = Girl(creatureContext)
        }
        map["boy"] = object: CreatureBuilder() {
            override fun create(creatureContext: StreetCreatureContext): Man = Boy(creatureContext)
        }
        map["cat"] = object: CreatureBuilder() {
            override fun create(creatureContext: StreetCreatureContext) = Cat(creatureContext)
        }
        map["dog"] = object: CreatureBuilder() {
            override fun create(creatureContext: StreetCreatureContext) = Dog(creatureContext)
        }

        this.map = map
    }

    /**
     * Each successful call builds a separate creature bound to the given context.
     */
    @JvmStatic
    fun create(context: StreetCreatureContext, name: String): StreetCreature? {
        val builder = map[name]
        if (builder == null) {
            Log2.error("ClassicCreatureFactory.create(), builder not found, name=" + name)
            return null
        }
        return builder.create(context)
    }

}
