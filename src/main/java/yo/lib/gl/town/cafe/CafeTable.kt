package yo.lib.gl.town.cafe

import java.util.ArrayList
import yo.lib.gl.town.man.Man

class CafeTable(var name: String) {
    var chairs = ArrayList<CafeChairLocation>()

    fun findMenCount(): Int {
        var count = 0;
        for (chair in chairs) {
            if (chair.man != null) count++
        }
        return count
    }

    fun requestToast(toastMan: Man) {
        for (chair in chairs) {
            val man = chair.man
            if (man === toastMan) continue
            // Every chair except the toaster's must hold a man; an empty chair throws, so call
            // this only at a full table.
            man ?: throw IllegalStateException("Required value was null.")
            man.requestToast()
        }
    }
}
