/*
 * The small data set of the stand-in server (StandInServer.kt): a dozen cities with their
 * coordinates, time zones and a few photo landscape ids. Not the app's servers' data.
 */
package stubs.server

import kotlin.math.abs
import kotlin.math.cos

class City(
    val id: String,
    val name: String,
    val country: String,
    val path: String,
    val lat: Double,
    val lon: Double,
    val timeZone: Double,
    val icao: String,
    val landscapes: List<String>,
)

object StandInData {
    val cities = listOf(
        City("3067696", "Prague", "Czechia", "3077311/3067695/3067696", 50.09, 14.42, 1.0, "LKPR", listOf("640", "150")),
        City("5128581", "New York", "United States", "6252001/5128638/5128581", 40.71, -74.01, -5.0, "KNYC", listOf("203", "204")),
        City("2643743", "London", "United Kingdom", "2635167/6269131/2643743", 51.51, -0.13, 0.0, "EGLL", listOf("210")),
        City("524901", "Moscow", "Russia", "2017370/524894/524901", 55.75, 37.62, 3.0, "UUEE", listOf("147")),
        City("1850147", "Tokyo", "Japan", "1861060/1850144/1850147", 35.69, 139.69, 9.0, "RJTT", listOf("310")),
        City("2147714", "Sydney", "Australia", "2077456/2155400/2147714", -33.87, 151.21, 10.0, "YSSY", listOf("320")),
        City("2988507", "Paris", "France", "3017382/3012874/2988507", 48.85, 2.35, 1.0, "LFPG", listOf("330")),
        City("2950159", "Berlin", "Germany", "2921044/2950157/2950159", 52.52, 13.41, 1.0, "EDDB", listOf("340")),
        City("3451190", "Rio de Janeiro", "Brazil", "3469034/3451189/3451190", -22.91, -43.18, -3.0, "SBRJ", listOf("350")),
        City("3369157", "Cape Town", "South Africa", "953987/1085599/3369157", -33.93, 18.42, 2.0, "FACT", listOf("360")),
        City("6167865", "Toronto", "Canada", "6251999/6093943/6167865", 43.70, -79.42, -5.0, "CYYZ", listOf("370")),
        City("3413829", "Reykjavik", "Iceland", "2629691/3426182/3413829", 64.14, -21.90, 0.0, "BIRK", listOf("380")),
    )

    fun findById(id: String): City? {
        val key = id.removePrefix("gn:")
        return cities.firstOrNull { it.id == key }
    }

    /** The city nearest to the point, by the equirectangular distance. */
    fun nearest(lat: Double, lon: Double): City = cities.minBy {
        var dLon = abs(it.lon - lon)
        if (dLon > 180) dLon = 360 - dLon
        val x = dLon * cos(Math.toRadians((it.lat + lat) / 2))
        val y = it.lat - lat
        x * x + y * y
    }

    /** Kilometres between two points, by the equirectangular approximation. */
    fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        var dLon = abs(lon1 - lon2)
        if (dLon > 180) dLon = 360 - dLon
        val x = dLon * cos(Math.toRadians((lat1 + lat2) / 2))
        val y = lat1 - lat2
        return Math.sqrt(x * x + y * y) * 111.2
    }

    /** The weather stations nearest to the point (the cities' airports), nearest first. */
    fun stationsNear(lat: Double, lon: Double, count: Int): List<Pair<City, Double>> =
        cities.map { it to distanceKm(lat, lon, it.lat, it.lon) }.sortedBy { it.second }.take(count)

    /** A city for a caller's address, the same one each time. */
    fun byAddress(address: String): City = cities[Math.floorMod(address.hashCode(), cities.size)]

    /** The nearest weather station of a city: its airport. */
    fun station(c: City): Pair<String, String> = c.icao to "${c.name} airport"

    /** Seasons by latitude band; the southern hemisphere has them half a year later. */
    fun seasonMap(lat: Double): String {
        val absLat = abs(lat)
        val north = when {
            absLat < 25 -> "01.01:summer"
            absLat < 40 -> "03.01:spring/05.01:summer/10.15:autumn/12.01:naked"
            absLat < 60 -> "02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter"
            else -> "04.15:naked/05.15:spring/06.15:summer/09.01:autumn/10.01:naked/10.20:winter"
        }
        if (lat >= 0 || absLat < 25) return north
        return north.split("/").map {
            val month = it.substring(0, 2).toInt()
            "%02d".format((month + 5) % 12 + 1) + it.substring(2)
        }.sortedBy { it.substring(0, 5) }.joinToString("/")
    }
}
