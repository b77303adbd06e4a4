// Stand-in for the zhsm backend's sleep analysis: the nights stored by save_sleep_report and the
// figures computed from them (today_sleep_report, week_sleep_report, sleep_quality, sleep_length, User/my).
package stubserver

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

internal val PERIOD_KEYS = listOf("period_time", "wake_up_time", "light_sleep_time", "deep_sleep_time", "dream_time")

internal fun obj(vararg p: Pair<String, Any?>) = JSONObject(linkedMapOf(*p))

/** One stored night; times are unix seconds, periods hold the PERIOD_KEYS values in seconds. */
internal class Night(
    val start: Long, val wake: Long, val alarm: Long, val mood: Int,
    val purposeHour: Int, val purposeMinute: Int, val awaken: Int, val isAwake: Int,
    val periods: List<LongArray>
) {
    val total = wake - start
    val awake = periods.sumOf { it[1] }
    val light = periods.sumOf { it[2] }
    val deep = periods.sumOf { it[3] }
    val dream = periods.sumOf { it[4] }
    val asleep = if (periods.isEmpty()) total else light + deep + dream
    val day: LocalDate = Instant.ofEpochSecond(wake).atZone(ZoneId.systemDefault()).toLocalDate()

    /** 0..100: length against 8 h (50), deep share against 25 % (30), little time awake (20). */
    val score: Int = (50 * min(1.0, asleep / 28800.0) +
            30 * (if (asleep > 0) min(1.0, deep.toDouble() / asleep / 0.25) else 0.0) +
            20 * (1 - min(1.0, awake / (total * 0.3)))).roundToInt()
    val level = when {
        score >= 85 -> "优秀"
        score >= 70 -> "良好"
        score >= 55 -> "一般"
        else -> "较差"
    }
    val sysPurpose = flag(asleep >= 7 * 3600)
    val deepPurpose = flag(asleep > 0 && deep >= asleep * 0.2)
    val wakeDreamPurpose = flag(awake + dream <= total * 0.4)

    fun analyse() = JSONArray(periods.map { p -> JSONObject(PERIOD_KEYS.indices.associate { PERIOD_KEYS[it] to p[it].toString() }) })

    /** Seconds from the start until the first period that has some of phase [index] (2 light, 3 deep). */
    private fun firstPhase(index: Int): Long? {
        var offset = 0L
        for (p in periods) {
            if (p[index] > 0) return offset + (1 until index).sumOf { p[it] }
            offset += p[0]
        }
        return null
    }

    fun todayReport() = obj(
        "sleep_time" to date(wake), "start_sleep_timestamp" to start.toString(),
        "start_sleep_time" to clock(start), "wake_up_time" to clock(wake), "alarm_clock_time" to clock(alarm),
        "light_sleep_time" to (firstPhase(2)?.let { clock(start + it) } ?: ""),
        "deep_sleep_time" to (firstPhase(3)?.let { clock(start + it) } ?: ""),
        "sleep_length" to hm(asleep), "deep_sleep_length" to hm(deep), "wake_dream_length" to hm(awake + dream),
        "sleep_level" to level, "sleep_mood" to mood.toString(),
        "sleep_purpose_hour" to purposeHour.toString(), "sleep_purpose_minute" to purposeMinute.toString(),
        "is_sleep_user_purpose" to flag(asleep >= purposeHour * 3600L + purposeMinute * 60L),
        "is_sleep_sys_purpose" to sysPurpose, "is_deep_sleep_purpose" to deepPurpose,
        "is_wake_dream_sleep_purpose" to wakeDreamPurpose,
        "awaken" to clock(alarm - awaken * 60L) + "-" + clock(alarm), "is_awake" to flag(isAwake == 1),
        "sleep_analyse" to analyse()
    )
}

internal fun flag(b: Boolean) = if (b) "1" else "0"
internal fun hm(sec: Long) = "${sec / 3600}小时${sec % 3600 / 60}分"
private fun fmt(ts: Long, pattern: String) =
    DateTimeFormatter.ofPattern(pattern).format(Instant.ofEpochSecond(ts).atZone(ZoneId.systemDefault()))
internal fun clock(ts: Long) = fmt(ts, "HH:mm")
internal fun date(ts: Long) = fmt(ts, "yyyy-MM-dd")

/** Share of the other users' values strictly below [mine], as "NN%" (100% while nobody else has data). */
internal fun ranking(mine: Double, others: List<Double>) =
    "${if (others.isEmpty()) 100 else others.count { it < mine } * 100 / others.size}%"

/** The last night of each day, keyed by wake-up day. */
private fun byDay(nights: List<Night>) = nights.sortedBy { it.start }.associateBy { it.day }

/** Week report; page 0 = the week (Monday..Sunday) holding today, page n = n weeks earlier. */
internal fun weekReport(nights: List<Night>, page: Int): JSONObject {
    val monday = LocalDate.now().minusWeeks(page.toLong()).with(DayOfWeek.MONDAY)
    val days = byDay(nights)
    val thisWeek = (0L..6L).map { days[monday.plusDays(it)] }
    val lastWeek = (1L..7L).mapNotNull { days[monday.minusDays(it)] }
    val thisSleep = thisWeek.sumOf { it?.asleep ?: 0L }
    val lastSleep = lastWeek.sumOf { it.asleep }
    val thisDeep = thisWeek.sumOf { it?.deep ?: 0L }
    val lastDeep = lastWeek.sumOf { it.deep }
    val counted = thisWeek.count { it != null }
    fun change(now: Long, before: Long) =
        "${if (before > 0) abs(now - before) * 100 / before else if (now > 0) 100 else 0}%"
    val names = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
    return obj(
        "week_start" to monday.format(DateTimeFormatter.ofPattern("yyyy.MM.dd")),
        "week_end" to monday.plusDays(6).format(DateTimeFormatter.ofPattern("MM.dd")),
        "avg_sleep_time" to hm(if (counted > 0) thisSleep / counted else 0),
        "this_week_sleep_time" to hm(thisSleep), "last_week_sleep_time" to hm(lastSleep),
        "this_week_deep_sleep_time" to hm(thisDeep), "last_week_deep_sleep_time" to hm(lastDeep),
        "week_sleep_percentage" to change(thisSleep, lastSleep), "is_sleep_add" to if (thisSleep >= lastSleep) "1" else "2",
        "weekDeepSleepPercentage" to change(thisDeep, lastDeep), "is_deep_sleep_add" to if (thisDeep >= lastDeep) "1" else "2",
        "thisWeekSleepTime" to (thisSleep / 60).toString(), "lastWeekSleepTime" to (lastSleep / 60).toString(),
        "thisWeekDeepSleepTime" to (thisDeep / 60).toString(), "lastWeekDeepSleepTime" to (lastDeep / 60).toString(),
        "WeekSleepTimeMax" to maxOf(1, thisSleep / 60, lastSleep / 60).toString(),
        "WeekDeepSleepTimeMax" to maxOf(1, thisDeep / 60, lastDeep / 60).toString(),
        "week_period" to JSONArray(thisWeek.mapIndexed { i, n ->
            obj(
                "week_day" to names[i], "sleep_time" to monday.plusDays(i.toLong()).format(DateTimeFormatter.ofPattern("MM.dd")),
                "sleep_length" to ((n?.asleep ?: 0L) / 60).toString(), "sleep_length_time" to hm(n?.asleep ?: 0L),
                "start_sleep_time" to (n?.let { clock(it.start) } ?: ""), "wake_up_time" to (n?.let { clock(it.wake) } ?: ""),
                "sleep_status" to flag(n != null), "sleep_grade" to (n?.score ?: 0).toString()
            )
        })
    )
}

/** Quality card of the latest night, ranked by score against the latest night of the other users. */
internal fun sleepQuality(nights: List<Night>, others: List<List<Night>>): Any {
    val n = nights.maxByOrNull { it.start } ?: return JSONArray()
    return obj(
        "sleep_time" to date(n.wake), "sleep_level" to n.level, "sleep_length" to hm(n.asleep),
        "is_sleep_sys_purpose" to n.sysPurpose, "deep_sleep_length" to hm(n.deep),
        "is_deep_sleep_purpose" to n.deepPurpose,
        "sleepQualityRanking" to ranking(n.score.toDouble(), others.mapNotNull { l -> l.maxByOrNull { it.start }?.score?.toDouble() }),
        "sleep_analyse" to n.analyse()
    )
}

/** Average over the latest 7 nights (phases in minutes), ranked by average length against the other users. */
internal fun sleepLength(nights: List<Night>, others: List<List<Night>>): Any {
    fun recent(l: List<Night>) = l.sortedByDescending { it.start }.take(7)
    fun avgAsleep(l: List<Night>) = l.sumOf { it.asleep }.toDouble() / l.size
    val r = recent(nights)
    if (r.isEmpty()) return JSONArray()
    fun avg(f: (Night) -> Long) = r.sumOf(f) / r.size
    return obj(
        "sleep_length" to hm(avg { it.asleep }),
        "light_sleep_length" to (avg { it.light } / 60).toString(),
        "deep_sleep_length" to (avg { it.deep } / 60).toString(),
        "wake_dream_length" to (avg { it.awake + it.dream } / 60).toString(),
        "sleepLengthRanking" to ranking(avgAsleep(r), others.map(::recent).filter { it.isNotEmpty() }.map(::avgAsleep))
    )
}
