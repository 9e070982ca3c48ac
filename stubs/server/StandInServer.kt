/*
 * Stand-in for the app's own servers (they can't be had): location info ("world" request),
 * weather (current, forecast, nowcasting), location search, landscape files and the random
 * landscape pick, appdata covers and country flags, the ocean landscape's files (StandInOcean) and the other built-in landscapes' (StandInLandscapes), the sky-mask service, the radar capabilities and the comments
 * (StandInComments). It answers on
 * this machine, computing each answer from the request and the small city list in StandInData.kt.
 *
 * The app reaches it through the root-domain setting (GeneralSettings.userRootDomain), set to
 * "localhost:PORT"; every host name under it (android1., location1., landscape., appdata., ml.,
 * radar.) lands on this one server. Those names resolve through a hosts file given to the JVM
 * (-Djdk.net.hosts.file) or through an OkHttp Dns that maps them to 127.0.0.1.
 *
 * Run: java -cp <app classes + kotlin stdlib> stubs.server.StandInServer [port]
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt

/**
 * Answers every request through one loopback HttpServer context: handle picks a route from the
 * Host header and the path, each route writes its whole answer through reply, and an exception
 * thrown in any route becomes a 500 JSON error. Requests are served only after start, which gives
 * the server a cached thread pool, so handlers run side by side and share the concurrent mask map,
 * the atomic task counter and the volatile raining and leapDegrees switches. Weather values come
 * from noise, an MD5 digest of a city key and a time slot of the injected clock, so the same city
 * and slot give the same weather while the switches stay unchanged.
 */
class StandInServer(port: Int = 0, private val clock: () -> Long = { System.currentTimeMillis() }) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val masks = ConcurrentHashMap<Long, ByteArray>()
    private val nextTaskId = AtomicLong(1)

    /** The comments server's data (commento. host). */
    val comments = StandInComments(clock)

    /** Set by a test's own call: rain (heavy) falls everywhere, at every hour. */
    @Volatile
    var raining = false

    /** Set by a test's own call: degrees added to every temperature from the city's next day on (a temperature leap). */
    @Volatile
    var leapDegrees = 0.0

    val port: Int
        get() = server.address.port

    /** The value for the root-domain setting. */
    val rootDomain: String
        get() = "localhost:$port"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, "application/json", errorJson("internal", e.toString()))
            }
        }
    }

    fun start(): StandInServer {
        server.executor = java.util.concurrent.Executors.newCachedThreadPool() // requests answered side by side, as by a real server
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.replace(Regex("/+"), "/")
        val q = parseQuery(ex.requestURI.rawQuery)
        when {
            ex.requestHeaders.getFirst("Host")?.startsWith("commento.") == true && path.startsWith("/api/") -> {
                val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                val json = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body) as JsonObject
                val (code, text) = comments.handle(path.removePrefix("/api/"), q, json)
                reply(ex, code, "application/json", text)
            }
            path == "/cgi-bin/wimo/server/index.pl" -> mainServer(ex, q)
            path.endsWith("/autocomplete") -> reply(ex, 200, "application/json", search(q))
            path.startsWith("/l/") -> landscapeFile(ex, path.removePrefix("/l/"))
            path == "/api/randomize_landscape" -> randomLandscape(ex, q)
            path == "/api/showcase" -> reply(ex, 200, "application/json", showcase())
            // the config server's ru_config*.json: the root domain of the app's servers, this one
            path.startsWith("/ru_config") && path.endsWith(".json") -> reply(ex, 200, "application/json", "{\"root_domain\":${str(rootDomain)}}")
            path.startsWith("/landscape/cover/") -> {
                val id = path.removePrefix("/landscape/cover/").removeSuffix(".jpg")
                reply(ex, 200, "image/jpeg", image(id, 320, 240, "jpg"))
            }
            path.startsWith("/flag/") -> reply(ex, 200, "image/png", image(path, 256, 128, "png"))
            path.startsWith("/q_sky_mask") -> skyMask(ex, path)
            StandInOcean.file(path) != null -> reply(ex, 200, "application/octet-stream", checkNotNull(StandInOcean.file(path)))
            StandInLandscapes.file(path) != null -> reply(ex, 200, "application/octet-stream", checkNotNull(StandInLandscapes.file(path)))
            path.endsWith("/authorize/token") -> radarToken(ex, q)
            path.endsWith("/api/v1/capabilities") -> radarCapabilities(ex)
            else -> reply(ex, 404, "application/json", errorJson("notFound", path))
        }
    }

    // --- main server: location info and weather ---

    private fun mainServer(ex: HttpExchange, q: Map<String, String>) {
        when (val request = q["request"]) {
            "world" -> {
                // with neither id nor coordinates the caller is placed by its address
                val city = if (q["id"] == null && q["lat"] == null) StandInData.byAddress(ex.remoteAddress.address.hostAddress)
                else findCity(q) ?: return reply(ex, 404, "application/json", errorJson("locationNotFound", "No location for ${q["id"] ?: "${q["lat"]},${q["lon"]}"}"))
                reply(ex, 200, "application/json", "{\"l\":${locationJson(city)}}")
            }
            "current", "forecast", "nowcasting" -> {
                val city = findCity(q) ?: return reply(ex, 404, "application/json", errorJson("locationNotFound", "No location for ${q["location"] ?: q["id"]}"))
                reply(ex, 200, "application/json", weatherJson(request, city, q["provider"] ?: PROVIDER_ID))
            }
            "stations" -> {
                // the weather stations around a point: id, name, type, provider, position, distance
                val lat = q["lat"]?.toDoubleOrNull()
                val lon = q["lon"]?.toDoubleOrNull()
                if (lat == null || lon == null) return reply(ex, 400, "application/json", errorJson("badRequest", "lat=${q["lat"]}&lon=${q["lon"]}"))
                val stations = StandInData.stationsNear(lat, lon, STATION_COUNT).joinToString(",") { (c, km) ->
                    val (id, name) = StandInData.station(c)
                    "{\"id\":${str(id)},\"name\":${str(name)},\"type\":\"metar\",\"provider\":\"metar\"" +
                        ",\"latitude\":\"${c.lat}\",\"longitude\":\"${c.lon}\",\"distance\":\"${round1(km)}\"}"
                }
                reply(ex, 200, "application/json", "{\"station\":[$stations]}")
            }
            "report_weather" -> {
                // a user's weather report: a known weather id at a place and a time
                val form = parseQuery(ex.requestBody.readBytes().toString(Charsets.UTF_8))
                val weather = form["weather"]
                if (weather !in REPORTED_WEATHER || form["utc_observed"] == null || (form["lat"] == null && form["locationId"] == null)) {
                    return reply(ex, 400, "application/json", errorJson("badRequest", "weather=$weather"))
                }
                reply(ex, 200, "application/json", "{\"weather\":${str(weather!!)},\"utc_observed\":${str(form["utc_observed"]!!)}}")
            }
            else -> reply(ex, 400, "application/json", errorJson("badRequest", "request=$request"))
        }
    }

    private fun findCity(q: Map<String, String>): City? {
        val id = q["location"] ?: q["id"]
        if (id != null) return StandInData.findById(id)
        val lat = q["lat"]?.toDoubleOrNull() ?: return null
        val lon = q["lon"]?.toDoubleOrNull() ?: return null
        return StandInData.nearest(lat, lon)
    }

    private fun locationJson(c: City): String {
        val tz = formatTimeZone(c.timeZone)
        val landscapes = c.landscapes.joinToString(",") { "{\"id\":${str(it)},\"name\":${str("Landscape $it")},\"v\":\"1\",\"geoname_id\":${str(c.id)}}" }
        val fields = listOf(
            "id" to c.id, "name" to c.name, "path" to c.path,
            "latitude" to c.lat.toString(), "longitude" to c.lon.toString(),
            "e_time_zone" to tz, "season_map" to StandInData.seasonMap(c.lat),
            "icao_id" to c.icao, "country_name" to c.country,
        )
        val digest = md5(fields.joinToString("|") { it.second }) + "_" + tz
        val body = fields.joinToString(",") { "${str(it.first)}:${str(it.second)}" }
        return "{$body,\"e_digest\":${str(digest)},\"landscapes\":{\"l\":[$landscapes]}}"
    }

    /**
     * Weather made up from the city's latitude and the time of year and day, with a per-city,
     * per-hour pseudo-random part for the clouds, precipitation and wind.
     */
    private fun weatherJson(request: String, c: City, providerId: String): String {
        val now = clock()
        val hourStart = Instant.ofEpochMilli(now).truncatedTo(ChronoUnit.HOURS).toEpochMilli()
        val tz = formatTimeZone(c.timeZone)
        val digest = md5(listOf(c.id, c.name, c.path, c.lat, c.lon, tz).joinToString("|")) + "_" + tz
        val sb = StringBuilder()
        sb.append("{\"serverTime\":${str(iso(now))}")
        sb.append(",\"location\":{\"id\":${str(c.id)},\"digest\":{\"value\":${str(digest)}},\"cityDigest\":{\"value\":${str(digest)}}}")
        sb.append(",\"httpHeaders\":{\"maxAge\":\"${if (request == "nowcasting") 300 else 900}\"}")
        sb.append(",\"weather\":{\"provider\":{\"id\":${str(providerId)}}")
        when (request) {
            "current" -> {
                val station = StandInData.station(c)
                sb.append(",\"station\":{\"id\":${str(station.first)},\"type\":\"metar\",\"name\":${str(station.second)}")
                sb.append(",\"latitude\":\"${c.lat}\",\"longitude\":\"${c.lon}\",\"distance\":\"0\"}")
                sb.append(",\"observationTime\":{\"value\":${str(iso(hourStart))}},\"updateTime\":{\"value\":${str(iso(now))}}")
                sb.append(",").append(moment(c, now))
                sb.append("}")
                sb.append(",\"nowcasting\":").append(nowcasting(c, now))
            }
            "forecast" -> {
                sb.append(",\"updateTime\":{\"value\":${str(iso(now))}},\"intervals\":{\"interval\":[")
                // hourly for two days, then every 3 hours up to ten days
                var t = hourStart
                var first = true
                while (t < hourStart + 10 * DAY_MS) {
                    val step = if (t < hourStart + 2 * DAY_MS) HOUR_MS else 3 * HOUR_MS
                    if (!first) sb.append(",")
                    first = false
                    sb.append("{\"start\":${str(iso(t))},\"finish\":${str(iso(t + step))},").append(moment(c, t + step / 2)).append("}")
                    t += step
                }
                sb.append("]}}")
            }
            else -> {
                sb.append(",\"updateTime\":{\"value\":${str(iso(now))}}}")
                sb.append(",\"nowcasting\":").append(nowcasting(c, now))
            }
        }
        sb.append("}")
        return sb.toString()
    }

    /** The next two hours in ten-minute steps: precipitation only. */
    private fun nowcasting(c: City, now: Long): String {
        val sb = StringBuilder("{\"intervals\":{\"interval\":[")
        val start = now - now % (10 * MINUTE_MS)
        for (i in 0 until 12) {
            val t = start + i * 10 * MINUTE_MS
            if (i > 0) sb.append(",")
            sb.append("{\"start\":${str(iso(t))},\"finish\":${str(iso(t + 10 * MINUTE_MS))},\"sky\":{${precipitation(c, t)}}}")
        }
        return sb.append("]}}").toString()
    }

    private fun moment(c: City, t: Long): String {
        val temperature = temperature(c, t)
        val r = noise(c.id, t / HOUR_MS)
        val cloudCover = noise(c.id + "c", t / (6 * HOUR_MS))
        val clouds = when {
            cloudCover < 0.2 -> "clear"
            cloudCover < 0.4 -> "fair"
            cloudCover < 0.6 -> "partlyCloudy"
            cloudCover < 0.8 -> "mostlyCloudy"
            else -> "overcast"
        }
        val windSpeed = (r * 12 * 10).roundToInt() / 10.0
        val windDirection = (noise(c.id + "w", t / (6 * HOUR_MS)) * 360).roundToInt()
        val humidity = (45 + cloudCover * 50).roundToInt()
        val pressure = (1013 + (noise(c.id + "p", t / DAY_MS) - 0.5) * 30).roundToInt()
        val feelsLike = if (temperature < 10) temperature - windSpeed / 2 else temperature
        val thunder = cloudCover > 0.9 && temperature > 18
        return "\"temperature\":{\"value\":\"${round1(temperature)}\"},\"feelsLikeTemperature\":{\"value\":\"${round1(feelsLike)}\"}" +
            ",\"sky\":{\"clouds\":{\"value\":\"$clouds\"},${precipitation(c, t)},\"thunderstorm\":{\"value\":\"$thunder\"}}" +
            ",\"wind\":{\"speed\":{\"value\":\"$windSpeed\"},\"direction\":{\"value\":\"$windDirection\"},\"gusts\":{\"value\":\"${round1(windSpeed * 1.5)}\"}}" +
            ",\"pressure\":{\"value\":\"$pressure\"},\"humidity\":{\"value\":\"$humidity\"},\"visibility\":{\"value\":\"${if (cloudCover > 0.85) 3000 else 10000}\"}"
    }

    private fun precipitation(c: City, t: Long): String {
        val cloudCover = noise(c.id + "c", t / (6 * HOUR_MS))
        val wet = if (raining) 0.95 else noise(c.id + "r", t / (3 * HOUR_MS))
        if (!raining && (cloudCover < 0.8 || wet < 0.5)) return "\"precipitation\":{\"mode\":\"no\"}"
        val temperature = temperature(c, t)
        val mode = when {
            raining -> "rain"
            temperature < -1 -> "snow"
            temperature < 2 -> "snowAndRain"
            else -> "rain"
        }
        val intensity = when {
            wet < 0.7 -> "light"
            wet < 0.9 -> "regular"
            else -> "heavy"
        }
        return "\"precipitation\":{\"mode\":\"$mode\",\"intensity\":\"$intensity\",\"probability\":\"${round1(wet)}\"}"
    }

    /** Yearly mean from the latitude, a seasonal swing by hemisphere and a daily swing peaking at 15:00. */
    private fun temperature(c: City, t: Long): Double {
        val date = Instant.ofEpochMilli(t + (c.timeZone * HOUR_MS).toLong()).atOffset(ZoneOffset.UTC)
        val absLat = abs(c.lat)
        val mean = 28 - absLat * 0.45
        val seasonal = (2 + absLat * 0.28) * cos(2 * PI * (date.dayOfYear - 200) / 365.0) * (if (c.lat >= 0) 1 else -1)
        val hour = date.hour + date.minute / 60.0
        val daily = 4 * cos(2 * PI * (hour - 15) / 24)
        val today = Instant.ofEpochMilli(clock() + (c.timeZone * HOUR_MS).toLong()).atOffset(ZoneOffset.UTC).toLocalDate()
        val leap = if (date.toLocalDate() > today) leapDegrees else 0.0
        return mean + seasonal + daily + leap + (noise(c.id + "t", t / HOUR_MS) - 0.5) * 2
    }

    // --- location search ---

    private fun search(q: Map<String, String>): String {
        val term = (q["term"] ?: "").trim().lowercase()
        val max = q["max_response_count"]?.toIntOrNull() ?: 10
        val found = if (term.isEmpty()) emptyList() else StandInData.cities.filter { it.name.lowercase().startsWith(term) }.take(max)
        return found.joinToString(",", "[", "]") {
            "{\"id\":${str(it.id)},\"geoname_id\":${str(it.id)},\"name\":${str(it.name)},\"value\":${str(it.name + ", " + it.country)},\"description\":${str(it.country)},\"latitude\":\"${it.lat}\",\"longitude\":\"${it.lon}\"}"
        }
    }

    // --- landscapes ---

    private fun landscapeFile(ex: HttpExchange, rest: String) {
        val shortId = rest.substringBefore("/")
        val file = rest.substringAfter("/", "")
        when (file) {
            "landscape.ywlj" -> reply(ex, 200, "application/json",
                "{\"formatVersion\":\"2\",\"id\":${str(shortId)},\"name\":${str("Landscape $shortId")},\"type\":\"picture\"," +
                    "\"views\":[{\"id\":\"main\",\"width\":\"$PHOTO_W\",\"height\":\"$PHOTO_H\",\"horizonLevel\":\"${PHOTO_H / 2}\"}]}")
            "photo.jpg", "depth_map.jpg", "parallax_map.jpg" -> reply(ex, 200, "image/jpeg", image(shortId + file, PHOTO_W, PHOTO_H, "jpg"))
            "thumb.jpg" -> reply(ex, 200, "image/jpeg", image(shortId, 160, 120, "jpg"))
            "mask.png" -> reply(ex, 200, "image/png", halfMask(PHOTO_W, PHOTO_H))
            else -> reply(ex, 404, "application/json", errorJson("fileNotFound", rest))
        }
    }

    /** The landscape showcase: one group holding the cities' photo landscapes. */
    private fun showcase(): String {
        val landscapes = StandInData.cities.flatMap { it.landscapes }.distinct().joinToString(",", "[", "]") { "{\"id\":$it,\"version\":1}" }
        return "{\"versionTimestamp\":\"2026-01-01T00:00:00Z\",\"totalGroupCount\":1,\"groups\":[{\"id\":1,\"name\":\"Photos\",\"landscapes\":$landscapes}]}"
    }

    /** Picks the next landscape of the list after the current one, moved on by the counter. */
    private fun randomLandscape(ex: HttpExchange, q: Map<String, String>) {
        val all = StandInData.cities.flatMap { it.landscapes }.distinct()
        val current = all.indexOf(q["current"])
        val counter = q["counter"]?.toIntOrNull() ?: 0
        val next = all[Math.floorMod(current + 1 + counter, all.size)]
        reply(ex, 200, "application/json", "{\"id\":${str(next)}}")
    }

    // --- sky mask: the sky is the bright, bluish top part of the photo ---

    private fun skyMask(ex: HttpExchange, path: String) {
        if (ex.requestMethod == "POST") {
            val body = ex.requestBody.readBytes()
            val photo = findFilePart(body) ?: return reply(ex, 400, "application/json", errorJson("badRequest", "file part missing"))
            val img = ImageIO.read(ByteArrayInputStream(photo))
                ?: return reply(ex, 200, "json", "{\"status\":\"failed\",\"error_code\":\"bad_image\",\"task_id\":0,\"file_id\":\"none\"}")
            val mask = skyMaskOf(img)
            if (mask == null) {
                reply(ex, 200, "json", "{\"status\":\"failed\",\"error_code\":\"sky_not_found\",\"task_id\":0,\"file_id\":\"none\"}")
                return
            }
            val taskId = nextTaskId.getAndIncrement()
            masks[taskId] = mask
            // the mask is ready at once; the client asks for it by task and file id
            reply(ex, 200, "json", "{\"status\":\"processing\",\"task_id\":$taskId,\"file_id\":\"mask$taskId\",\"estimated_processing_time_in_milliseconds\":10}")
            return
        }
        val parts = path.removePrefix("/q_sky_mask/").split("/")
        val mask = parts.firstOrNull()?.toLongOrNull()?.let { masks[it] }
            ?: return reply(ex, 404, "json", "{\"status\":\"failed\",\"error_code\":\"task_not_found\",\"task_id\":0,\"file_id\":\"none\"}")
        ex.responseHeaders.add("X-Task-Processing-Time", "10")
        reply(ex, 200, "image/png", mask)
    }

    private fun skyMaskOf(img: BufferedImage): ByteArray? {
        val out = BufferedImage(img.width, img.height, BufferedImage.TYPE_BYTE_GRAY)
        var skyPixels = 0
        for (x in 0 until img.width) {
            var inSky = true
            for (y in 0 until img.height) {
                val c = Color(img.getRGB(x, y))
                inSky = inSky && c.blue >= c.red && (c.red + c.green + c.blue) / 3 > 100
                if (inSky) skyPixels++
                out.raster.setSample(x, y, 0, if (inSky) 255 else 0)
            }
        }
        if (skyPixels == 0) return null
        return encode(out, "png")
    }

    private fun findFilePart(body: ByteArray): ByteArray? {
        val text = String(body, Charsets.ISO_8859_1)
        val nameAt = text.indexOf("name=\"file\"").takeIf { it >= 0 } ?: return null
        val start = text.indexOf("\r\n\r\n", nameAt).takeIf { it >= 0 }?.plus(4) ?: return null
        val boundary = text.substring(0, text.indexOf("\r\n"))
        val end = text.indexOf("\r\n" + boundary, start).takeIf { it >= 0 } ?: return null
        return body.copyOfRange(start, end)
    }

    // --- radar ---

    private fun radarToken(ex: HttpExchange, q: Map<String, String>) {
        val user = q["user"] ?: ""
        val password = q["password"] ?: ""
        if (user.isEmpty() || password.isEmpty()) return reply(ex, 401, "application/json", errorJson("unauthorized", "user and password needed"))
        reply(ex, 200, "application/json", "{\"token_type\":\"Bearer\",\"expires_in\":3600,\"access_token\":${str(token(user, password))}}")
    }

    private fun radarCapabilities(ex: HttpExchange) {
        val auth = ex.requestHeaders.getFirst("Authorization") ?: ""
        if (!auth.startsWith("Bearer ") || auth.length < 10) return reply(ex, 401, "application/json", errorJson("unauthorized", "token needed"))
        val now = clock()
        val start = now - now % (15 * MINUTE_MS)
        val times = (-8..8).map { iso(start + it * 15 * MINUTE_MS) }
        val image = { id: Int, title: String, minLat: Int, maxLat: Int, minLon: Int, maxLon: Int ->
            "{\"id\":$id,\"title\":${str(title)},\"times\":{\"updated\":${str(iso(start))},\"current\":8,\"available\":${times.joinToString(",", "[", "]") { str(it) }}}" +
                ",\"extent\":{\"minLat\":$minLat,\"maxLat\":$maxLat,\"minLon\":$minLon,\"maxLon\":$maxLon,\"minZoom\":1,\"maxZoom\":10}}"
        }
        reply(ex, 200, "application/json", "{\"images\":[${image(1, "Global precipitation forecast", -85, 85, -180, 180)},${image(5, "Europe radar", 30, 72, -25, 45)}]}")
    }

    private fun token(user: String, password: String) = md5("$user:$password:" + clock() / DAY_MS)

    // --- helpers ---

    private fun image(seed: String, w: Int, h: Int, format: String): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(100 + (noise(seed, 1) * 100).toInt(), 150, 230)
        g.fillRect(0, 0, w, h / 2)
        g.color = Color(60, 120 + (noise(seed, 2) * 80).toInt(), 60)
        g.fillRect(0, h / 2, w, h - h / 2)
        g.dispose()
        return encode(img, format)
    }

    private fun halfMask(w: Int, h: Int): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY)
        val g = img.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, w, h / 2)
        g.dispose()
        return encode(img, "png")
    }

    private fun encode(img: BufferedImage, format: String): ByteArray {
        val out = ByteArrayOutputStream()
        ImageIO.write(img, format, out)
        return out.toByteArray()
    }

    private fun reply(ex: HttpExchange, code: Int, type: String, text: String) = reply(ex, code, type, text.toByteArray())

    private fun reply(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun errorJson(id: String, message: String) = "{\"error\":{\"id\":${str(id)},\"message\":${str(message)}}}"

    companion object {
        const val PROVIDER_ID = "standin"
        private const val STATION_COUNT = 5
        private const val MINUTE_MS = 60_000L
        private const val HOUR_MS = 60 * MINUTE_MS
        private const val DAY_MS = 24 * HOUR_MS
        private const val PHOTO_W = 400
        private const val PHOTO_H = 300

        @JvmStatic
        fun main(args: Array<String>) {
            val server = StandInServer(args.firstOrNull()?.toInt() ?: 8765).start()
            println("stand-in server on 127.0.0.1:${server.port}; root domain: ${server.rootDomain}")
        }

        private val REPORTED_WEATHER = setOf("rain", "overcast", "partlyCloudy", "clear", "thunderstorm", "snow", "snowAndRain")

        fun parseQuery(raw: String?): Map<String, String> {
            if (raw.isNullOrEmpty()) return emptyMap()
            return raw.split("&").associate {
                val k = URLDecoder.decode(it.substringBefore("="), "UTF-8")
                k to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
        }

        fun md5(s: String): String = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

        /** A stable value in [0, 1) for a key and a time slot. */
        fun noise(key: String, slot: Long): Double {
            val d = MessageDigest.getInstance("MD5").digest("$key/$slot".toByteArray())
            val n = ((d[0].toInt() and 0xff) shl 8) or (d[1].toInt() and 0xff)
            return n / 65536.0
        }

        fun iso(ms: Long): String = Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString()

        fun formatTimeZone(hours: Double): String {
            val minutes = (abs(hours) * 60).roundToInt()
            return (if (hours < 0) "-" else "") + "${minutes / 60}:" + "%02d".format(minutes % 60)
        }

        private fun round1(v: Double) = (v * 10).roundToInt() / 10.0

        private fun str(s: String): String {
            val sb = StringBuilder("\"")
            for (ch in s) {
                when (ch) {
                    '"' -> sb.append("\\\"")
                    '\\' -> sb.append("\\\\")
                    '\n' -> sb.append("\\n")
                    else -> if (ch < ' ') sb.append("\\u%04x".format(ch.code)) else sb.append(ch)
                }
            }
            return sb.append('"').toString()
        }
    }
}
