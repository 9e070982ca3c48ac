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
            // Every seated man except the toaster is asked to toast; empty chairs are skipped.
            man ?: continue
            man.requestToast()
        }
    }
}
