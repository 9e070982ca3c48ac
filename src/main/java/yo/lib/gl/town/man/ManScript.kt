/*
 * Base for man scripts that keeps the man as a typed field.
 */
package yo.lib.gl.town.man

import yo.lib.gl.creature.CreatureBehavior

open class ManScript : CreatureBehavior {
    @JvmField
    var man: Man

    constructor(man: Man) : super(man) {
        this.man = man
    }

}
