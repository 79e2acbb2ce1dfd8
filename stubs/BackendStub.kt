/*
 * Stand-in for the app's backend: one HTTP JSON server on a loopback port with all data in memory,
 * answering the calls TdlApi makes. SMS delivery and billing are not rebuilt: codes are printed and
 * kept for codeFor, and access is a 30-day trial that billing never extends.
 */
package com.syvira.tdl.stub

import com.ibm.icu.util.Calendar
import com.ibm.icu.util.ChineseCalendar
import com.ibm.icu.util.TimeZone
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.UUID
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

private const val TRIAL_MS = 30L * 86_400_000
private const val DEFAULT_CAL = "cal-work-default"

private class Fail(val status: Int, detail: String) : Exception(detail)

private class Task(val id: String, var day: String, var title: String, val scope: String, var calendarID: String) {
    var done = false
    var version = 1
    var hidden: Boolean? = null
    var series: String? = null
    var generated = false
}

// A repeat series: the anchor task is its template; occurrences come after the anchor's day up to until.
private class Series(val id: String, val anchor: Task, val unit: String, val interval: Int) {
    val start = anchor.day
    var until: String? = null
    val months = mutableSetOf<YearMonth>()
}

private data class Cal(val id: String, val name: String, val color: String, val version: Int)
private data class Summary(val id: String, val text: String, val version: Int)
private data class Prefs(val version: Int, val defaultCalendarID: String?, val repeatColor: String?, val anniversaryColor: String?)
private data class Occ(val id: String, val version: Int, val done: Boolean?, val hidden: Boolean?, val deleted: Boolean?, val calendarID: String?)
private data class Ann(
    val id: String, val version: Int, val name: String, val calendar: String, val year: Int?, val month: Int, val day: Int,
    val advances: List<Int>, val visible: Boolean, val startDate: String?, val legacyID: String?,
)

private class Acc(var name: String, var phone: String, var password: String, val created: Long) {
    var custom: String? = null
    val tasks = mutableListOf<Task>()
    val summaries = linkedMapOf<String, Summary>()
    val calendars = linkedMapOf(DEFAULT_CAL to Cal(DEFAULT_CAL, "工作", "#0071E3", 1))
    val anns = linkedMapOf<String, Ann>()
    val occs = linkedMapOf<String, Occ>()
    val series = linkedMapOf<String, Series>()
    val months = sortedSetOf<YearMonth>()
    var prefs = Prefs(1, null, null, null)
    val defaultCal get() = prefs.defaultCalendarID?.takeIf { it in calendars } ?: DEFAULT_CAL
}

class BackendStub {
    var now: () -> Long = System::currentTimeMillis
    private var server: HttpServer? = null
    private val accounts = linkedMapOf<String, Acc>()
    private val sessions = mutableMapOf<String, Acc>()
    private val sent = mutableMapOf<String, String>()
    private val pending = mutableSetOf<String>()
    private var seq = 0

    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized
    fun codeFor(phone: String, purpose: String): String? = sent["$phone|$purpose"]

    @Synchronized
    fun schedule(account: String): String? = accounts[account]?.let { whole(it).toString() }

    private fun handle(ex: HttpExchange) {
        val text = ex.requestBody.readBytes().decodeToString()
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (status, reply) = try {
            200 to synchronized(this) { route(ex.requestMethod, ex.requestURI.path.trim('/'), text, token) }
        } catch (e: Fail) {
            e.status to obj("detail" to e.message)
        } catch (e: Exception) {
            400 to obj("detail" to "请求内容无效")
        }
        val bytes = reply.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        // one request per connection: a kept-alive one can leave the client's next request waiting in HttpServer
        ex.responseHeaders.add("Connection", "close")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, text: String, token: String?): JsonElement {
        if (path == "v1/schedule/import") return import(user(token).edit(), text)
        val b = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
        val ok = obj("ok" to true)
        when (path) {
            "v1/challenges" -> {
                val phone = b.need("phone")
                val purpose = b.need("purpose")
                val bound = byPhone(phone) != null
                when (purpose) {
                    "register" -> if (bound) throw Fail(409, "该手机号已注册")
                    "login", "reset" -> if (!bound) throw Fail(404, "该手机号未注册")
                    else -> throw Fail(400, "请求内容无效")
                }
                sms(phone, purpose)
                return ok
            }
            "v1/register" -> {
                val phone = b.need("phone")
                val name = b.need("account")
                val password = b.need("password")
                if (byPhone(phone) != null) throw Fail(409, "该手机号已注册")
                if (name in accounts) throw Fail(409, "该账号已被使用")
                useCodes(phone to b.s("code"), purpose = "register")
                return session(Acc(name, phone, password, now()).also { accounts[name] = it })
            }
            "v1/login/password" -> {
                val a = accounts[b.need("account")]?.takeIf { it.password == b.s("password") }
                return session(a ?: throw Fail(401, "账号或密码错误"))
            }
            "v1/login/code" -> {
                val a = byPhone(b.need("phone")) ?: throw Fail(404, "该手机号未注册")
                useCodes(a.phone to b.s("code"), purpose = "login")
                return session(a)
            }
            "v1/password/reset" -> {
                val a = byPhone(b.need("phone")) ?: throw Fail(404, "该手机号未注册")
                val password = b.need("password")
                useCodes(a.phone to b.s("code"), purpose = "reset")
                a.password = password
                sessions.values.removeIf { it === a }
                return ok
            }
        }
        val a = user(token)
        when (path) {
            "v1/logout" -> {
                sessions.remove(token)
                return ok
            }
            "v1/schedule/range" -> {
                a.materialize(YearMonth.parse(b.need("month").take(7)))
                return whole(a)
            }
            "v1/tasks" -> return a.edit().addTask(b)
            "v1/schedule/summary" -> {
                val id = b.need("id")
                val old = a.edit().summaries[id]
                check(b, old?.version ?: 0)
                a.summaries[id] = Summary(id, b.s("text") ?: "", (old?.version ?: 0) + 1)
                return whole(a)
            }
            "v1/schedule/calendar" -> {
                if (method == "DELETE") a.edit().deleteCalendar(b) else a.edit().saveCalendar(b)
                return whole(a)
            }
            "v1/schedule/preferences" -> {
                check(b, a.edit().prefs.version)
                a.prefs = Prefs(a.prefs.version + 1, b.s("defaultCalendarID"), b.s("repeatColor"), b.s("anniversaryColor"))
                return whole(a)
            }
            "v1/schedule/anniversary" -> {
                a.edit()
                val id = if (method == "DELETE") b.need("id") else b.s("id")
                val old = id?.let { a.anns[it] ?: throw Fail(404, "没有找到这个纪念日") }
                check(b, old?.version ?: 0)
                if (method == "DELETE") {
                    a.anns.remove(id)
                    a.occs.keys.removeIf { it.startsWith("$id-") }
                } else {
                    val ann = annOf(b, id ?: "ann${++seq}", (old?.version ?: 0) + 1)
                    a.anns[ann.id] = ann.copy(legacyID = old?.legacyID)
                }
                return whole(a)
            }
            "v1/schedule/anniversary-occurrence" -> {
                a.edit().occur(b.need("id"), b)
                return whole(a)
            }
            "v1/schedule/display-name" -> {
                a.custom = b.s("displayName")?.trim()?.ifEmpty { null }
                return profile(a)
            }
            "v1/schedule/account" -> {
                a.checkPassword(b)
                b.s("account")?.trim()?.takeIf { it.isNotEmpty() && it != a.name }?.let {
                    if (it in accounts) throw Fail(409, "该账号已被使用")
                    accounts.remove(a.name)
                    a.name = it
                    accounts[it] = a
                }
                b.s("newPassword")?.takeIf { it.isNotEmpty() }?.let { a.password = it }
                return session(a)
            }
            "v1/schedule/phone-change/challenge" -> {
                val phone = b.need("newPhone")
                if (byPhone(phone) != null) throw Fail(409, "该手机号已被绑定")
                when (b.s("side")) {
                    "old" -> sms(a.phone, "phone-change")
                    "new" -> sms(phone, "phone-change")
                    else -> throw Fail(400, "请求内容无效")
                }
                return ok
            }
            "v1/schedule/phone-change" -> {
                val phone = b.need("newPhone")
                if (byPhone(phone) != null) throw Fail(409, "该手机号已被绑定")
                useCodes(a.phone to b.s("oldCode"), phone to b.s("newCode"), purpose = "phone-change")
                a.phone = phone
                return session(a)
            }
            "v1/schedule/account/delete" -> {
                a.checkPassword(b)
                accounts.remove(a.name)
                sessions.values.removeIf { it === a }
                return ok
            }
        }
        if (!path.startsWith("v1/tasks/")) throw Fail(404, "没有这个接口")
        val id = path.removePrefix("v1/tasks/")
        a.edit()
        a.annDay(id)?.let { (ann, day) ->
            a.occur(id, if (method == "DELETE") JsonObject(b + ("deleted" to JsonPrimitive(true))) else b)
            return if (method == "DELETE") ok else obj("task" to a.annTask(ann, day))
        }
        val t = a.tasks.find { it.id == id } ?: throw Fail(404, "没有找到这个事项")
        check(b, t.version)
        if (method == "DELETE") return ok.also { a.tasks.remove(t) }
        a.patch(t, b)
        return obj("task" to a.json(t))
    }

    private fun byPhone(phone: String) = accounts.values.find { it.phone == phone }

    private fun user(token: String?) = sessions[token] ?: throw Fail(401, "登录已失效，请重新登录")

    private fun Acc.edit() = apply { if (now() >= created + TRIAL_MS) throw Fail(403, "试用已结束，当前只能查看") }

    private fun Acc.checkPassword(b: JsonObject) {
        if (b.s("currentPassword") != password) throw Fail(403, "当前密码不正确")
    }

    private fun check(b: JsonObject, version: Int) {
        if (b.i("version") != version) throw Fail(409, "该内容已在别处修改，请刷新后重试")
    }

    private fun sms(phone: String, purpose: String) {
        val code = "%06d".format(Random.nextInt(1_000_000))
        sent["$phone|$purpose"] = code
        pending += "$phone|$purpose"
        println("[sms] $phone $purpose $code")
    }

    // Every given code must be the pending one for its phone; all are used up only when all match.
    private fun useCodes(vararg given: Pair<String, String?>, purpose: String) {
        val keys = given.map { "${it.first}|$purpose" }
        if (given.indices.any { keys[it] !in pending || sent[keys[it]] != given[it].second }) throw Fail(400, "验证码错误或已过期")
        pending -= keys.toSet()
    }

    private fun session(a: Acc): JsonObject {
        val token = UUID.randomUUID().toString()
        sessions[token] = a
        return obj("token" to token, "profile" to profile(a))
    }

    private fun profile(a: Acc): JsonObject {
        val end = a.created + TRIAL_MS
        val live = now() < end
        return obj(
            "account" to a.name, "displayName" to (a.custom ?: a.name), "customDisplayName" to a.custom,
            "maskedPhone" to a.phone.take(3) + "****" + a.phone.takeLast(4), "trialEndsAt" to end / 1000.0,
            "canEdit" to live, "accessStatus" to if (live) "trial" else "expired", "billingAvailable" to false,
        )
    }

    private fun today() = Instant.ofEpochMilli(now()).atZone(ZoneId.systemDefault()).toLocalDate()

    private fun whole(a: Acc) = obj(
        "tasks" to a.tasks.map { a.json(it) } + a.months.flatMap { m ->
            a.anns.values.filter { it.visible }.mapNotNull { ann -> dateIn(ann, m)?.let { a.annTask(ann, it) } }
        },
        "profile" to profile(a),
        "summaries" to a.summaries.values.map { obj("id" to it.id, "text" to it.text, "version" to it.version) },
        "calendars" to a.calendars.values.map { obj("id" to it.id, "name" to it.name, "color" to it.color, "version" to it.version) },
        "anniversaries" to a.anns.values.map {
            obj(
                "id" to it.id, "version" to it.version, "name" to it.name, "calendar" to it.calendar, "year" to it.year,
                "month" to it.month, "day" to it.day, "advances" to it.advances, "visible" to it.visible,
                "startDate" to it.startDate, "legacyID" to it.legacyID,
            )
        },
        "anniversaryOccurrences" to a.occs.values.map {
            obj("id" to it.id, "version" to it.version, "done" to it.done, "deleted" to it.deleted, "hidden" to it.hidden, "calendarID" to it.calendarID)
        },
        "preferences" to a.prefs.let {
            obj("version" to it.version, "defaultCalendarID" to it.defaultCalendarID, "repeatColor" to it.repeatColor, "anniversaryColor" to it.anniversaryColor)
        },
    )

    private fun Acc.json(t: Task): JsonObject {
        val s = series[t.series]
        return obj(
            "id" to t.id, "day" to t.day, "title" to t.title, "done" to t.done, "version" to t.version, "scope" to t.scope,
            "hidden" to t.hidden, "calendarID" to t.calendarID,
            "recurrence" to s?.takeIf { it.anchor === t && it.until == null }?.let { obj("unit" to it.unit, "interval" to it.interval) },
            "occurrence" to s?.let { t.generated }, "seriesActive" to s?.let { it.until == null },
        )
    }

    private fun Acc.addTask(b: JsonObject): JsonObject {
        val scope = b.need("scope")
        if (scope !in setOf("daily", "week", "month")) throw Fail(400, "请求内容无效")
        val t = Task("t${++seq}", b.need("day"), b.need("title").trim(), scope, defaultCal)
        tasks += t
        return json(t)
    }

    private fun Acc.patch(t: Task, b: JsonObject) {
        val title = b.s("title")?.trim()
        if (title?.isEmpty() == true) throw Fail(400, "请填写事项内容")
        val calendar = b.s("calendarID")
        if (calendar != null && calendar !in calendars) throw Fail(404, "没有找到这个日历")
        val rule = b["recurrence"] as? JsonObject
        val unit = rule?.s("unit")
        val interval = rule?.i("interval") ?: 0
        if (rule != null && (unit !in setOf("daily", "weekly", "monthly", "quarterly", "yearly") || interval < 1)) throw Fail(400, "循环设置无效")
        b.b("done")?.let { t.done = it }
        title?.let { t.title = it }
        b.b("hidden")?.let { t.hidden = it }
        calendar?.let { t.calendarID = it }
        val current = series[t.series]
        if (unit != null && (current?.anchor !== t || current.until != null || current.unit != unit || current.interval != interval)) {
            stopSeries(t)
            val s = Series("s${++seq}", t, unit, interval)
            series[s.id] = s
            t.series = s.id
            t.generated = false
            months.toList().forEach { materialize(it) }
        }
        if (b.b("stopRecurrence") == true) stopSeries(t)
        t.version++
    }

    // Ends t's series after t and drops its later generated occurrences.
    private fun Acc.stopSeries(t: Task) {
        val s = series[t.series] ?: return
        s.until = t.day
        tasks.removeAll { it.series == s.id && it.generated && it.day > t.day }
    }

    private fun Acc.materialize(m: YearMonth) {
        months += m
        for (s in series.values) if (s.months.add(m)) for (day in daysIn(s, m)) {
            tasks += Task("${s.id}-$day-r", day, s.anchor.title, s.anchor.scope, s.anchor.calendarID).also {
                it.hidden = s.anchor.hidden
                it.series = s.id
                it.generated = true
            }
        }
    }

    // Days of month m that series s gives after its start, as "yyyy-MM-dd" or, for a "yyyy-MM" start, "yyyy-MM".
    private fun daysIn(s: Series, m: YearMonth): List<String> {
        val monthKey = s.start.length == 7
        val first = if (monthKey) YearMonth.parse(s.start).atDay(1) else LocalDate.parse(s.start)
        val out = mutableListOf<String>()
        var k = 1L
        while (true) {
            val n = k++ * s.interval
            val d = when (s.unit) {
                "daily" -> first.plusDays(n)
                "weekly" -> first.plusWeeks(n)
                "monthly" -> first.plusMonths(n)
                "quarterly" -> first.plusMonths(3 * n)
                else -> first.plusYears(n)
            }
            val key = if (monthKey) d.toString().take(7) else d.toString()
            if (d > m.atEndOfMonth() || s.until?.let { key > it } == true) return out
            if (YearMonth.from(d) == m && key !in out) out += key
        }
    }

    private fun Acc.saveCalendar(b: JsonObject) {
        val name = b.need("name").trim()
        val color = b.s("color") ?: "#0071E3"
        val id = b.s("id")
        if (id == null) {
            val c = Cal("cal-${++seq}", name, color, 1)
            calendars[c.id] = c
        } else {
            val c = calendars[id] ?: throw Fail(404, "没有找到这个日历")
            check(b, c.version)
            calendars[id] = c.copy(name = name, color = color, version = c.version + 1)
        }
    }

    private fun Acc.deleteCalendar(b: JsonObject) {
        val id = b.need("id")
        if (id == DEFAULT_CAL) throw Fail(400, "默认日历不能删除")
        val c = calendars[id] ?: throw Fail(404, "没有找到这个日历")
        check(b, c.version)
        calendars.remove(id)
        tasks.filter { it.calendarID == id }.forEach { it.calendarID = DEFAULT_CAL; it.version++ }
    }

    private fun annOf(b: JsonObject, id: String, version: Int): Ann {
        val calendar = if (b.s("calendar") == "lunar") "lunar" else "solar"
        val month = b.i("month") ?: 0
        val day = b.i("day") ?: 0
        if (month !in 1..12 || day !in 1..(if (calendar == "lunar") 30 else 31)) throw Fail(400, "纪念日日期无效")
        return Ann(
            id, version, b.need("name").trim(), calendar, b.i("year"), month, day,
            (b["advances"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.intOrNull } ?: emptyList(),
            b.b("visible") ?: true, b.s("startDate") ?: today().toString(), null,
        )
    }

    // The anniversary and day behind a generated task id "<anniversary id>-<yyyy-MM-dd>-a".
    private fun Acc.annDay(id: String): Pair<Ann, LocalDate>? {
        val m = Regex("(.+)-(\\d{4}-\\d{2}-\\d{2})-a").matchEntire(id) ?: return null
        val ann = anns[m.groupValues[1]] ?: return null
        val day = LocalDate.parse(m.groupValues[2])
        return if (dateIn(ann, YearMonth.from(day)) == day) ann to day else null
    }

    private fun Acc.occur(id: String, b: JsonObject) {
        annDay(id) ?: throw Fail(404, "没有找到这个纪念日")
        val o = occs[id] ?: Occ(id, 0, null, null, null, null)
        check(b, o.version)
        occs[id] = Occ(id, o.version + 1, b.b("done") ?: o.done, b.b("hidden") ?: o.hidden, b.b("deleted") ?: o.deleted, b.s("calendarID") ?: o.calendarID)
    }

    private fun Acc.annTask(ann: Ann, day: LocalDate): JsonObject? {
        val id = "${ann.id}-$day-a"
        val o = occs[id]
        if (o?.deleted == true) return null
        return obj(
            "id" to id, "day" to day.toString(), "title" to ann.name, "done" to (o?.done ?: false), "version" to (o?.version ?: 0),
            "scope" to "daily", "hidden" to o?.hidden, "calendarID" to o?.calendarID,
        )
    }

    // The anniversary's date in month m; a day past the month's end falls on its last day.
    private fun dateIn(ann: Ann, m: YearMonth): LocalDate? {
        val d = if (ann.calendar != "lunar") m.takeIf { it.monthValue == ann.month }?.let { it.atDay(minOf(ann.day, it.lengthOfMonth())) }
        else listOf(m.year - 1, m.year).map { lunar(it, ann.month, ann.day) }.firstOrNull { YearMonth.from(it) == m }
        return d?.takeIf { ann.year == null || it.year >= ann.year }
    }

    private fun lunar(year: Int, month: Int, day: Int): LocalDate {
        val c = ChineseCalendar(TimeZone.GMT_ZONE)
        c.clear()
        c.set(Calendar.EXTENDED_YEAR, year + 2637)
        c.set(Calendar.MONTH, month - 1)
        c.set(Calendar.IS_LEAP_MONTH, 0)
        c.set(Calendar.DAY_OF_MONTH, 1)
        c.set(Calendar.DAY_OF_MONTH, minOf(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)))
        return LocalDate.ofEpochDay(Math.floorDiv(c.timeInMillis, 86_400_000L))
    }

    // Legacy backup: tasks without a day go to today, this week's Monday or this month; existing records are skipped.
    private fun import(a: Acc, text: String): JsonObject {
        val root = runCatching { Json { isLenient = true }.parseToJsonElement(text) as JsonObject }.getOrNull()
            ?: throw Fail(400, "这不是可识别的 TDL 备份，没有导入任何内容。")
        fun section(vararg keys: String) = keys.firstNotNullOfOrNull { root[it] as? JsonArray } ?: JsonArray(emptyList())
        val today = today()
        val counts = IntArray(5)
        val scopes = listOf(
            Triple("month", section("monthly", "month"), today.toString().take(7)),
            Triple("week", section("weekly", "week"), today.with(DayOfWeek.MONDAY).toString()),
            Triple("daily", section("daily", "today"), today.toString()),
        )
        for ((scope, entries, fallback) in scopes) for (e in entries) {
            val o = e as? JsonObject
            val title = (o?.s("title") ?: (e as? JsonPrimitive)?.takeIf { it.isString }?.content)?.trim()
            if (title.isNullOrEmpty()) continue
            val day = o?.s("day")?.let { if (scope == "month") it.take(7) else it } ?: fallback
            if (a.tasks.any { it.scope == scope && it.day == day && it.title == title }) { counts[4]++; continue }
            a.tasks += Task("t${++seq}", day, title, scope, a.defaultCal).also { it.done = o?.b("done") ?: false }
            counts[0]++
        }
        for (o in section("summaries").filterIsInstance<JsonObject>()) {
            val day = o.s("day") ?: o.s("id") ?: continue
            if (day in a.summaries) counts[4]++ else { a.summaries[day] = Summary(day, o.s("text") ?: "", 1); counts[1]++ }
        }
        for (o in section("calendars").filterIsInstance<JsonObject>()) {
            val name = o.s("name")?.trim() ?: continue
            if (a.calendars.values.any { it.name == name }) counts[4]++
            else { Cal("cal-${++seq}", name, o.s("color") ?: "#0071E3", 1).let { a.calendars[it.id] = it }; counts[2]++ }
        }
        for (o in section("anniversaries").filterIsInstance<JsonObject>()) {
            val ann = runCatching { annOf(o, "ann${++seq}", 1).copy(legacyID = o.s("id")) }.getOrNull() ?: continue
            if (a.anns.values.any { it.name == ann.name && it.calendar == ann.calendar && it.month == ann.month && it.day == ann.day }) counts[4]++
            else { a.anns[ann.id] = ann; counts[3]++ }
        }
        return obj("tasks" to counts[0], "summaries" to counts[1], "calendars" to counts[2], "anniversaries" to counts[3], "skipped" to counts[4])
    }
}

private fun JsonObject.s(key: String) = (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
private fun JsonObject.i(key: String) = (this[key] as? JsonPrimitive)?.intOrNull
private fun JsonObject.b(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull
private fun JsonObject.need(key: String) = s(key)?.takeIf { it.isNotBlank() } ?: throw Fail(400, "请填写完整信息")

private fun el(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Iterable<*> -> JsonArray(v.map(::el))
    else -> JsonPrimitive(v.toString())
}

// A JSON object of the pairs whose value is not null.
private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.filter { it.second != null }.associate { it.first to el(it.second) })

fun main(args: Array<String>) {
    val port = BackendStub().start(args.getOrNull(0)?.toInt() ?: 8787)
    println("TDL backend stand-in on http://127.0.0.1:$port/")
    Thread.currentThread().join()
}
