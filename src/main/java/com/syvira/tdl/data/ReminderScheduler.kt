/*
 * Schedules one-off alarms that broadcast to ReminderReceiver for anniversary reminders, looking
 * ahead 401 days from today and firing at 09:00 on each matching day. refresh makes sure the
 * notification channel exists and cancels any alarms left for these and the last call's items. It
 * then scans day by day and schedules until the window ends or the MAX_COUNT cap is reached.
 * schedule and cancelAll build the request code from the same prefix, item id and day string, so a
 * later cancelAll finds earlier alarms.
 */
package com.syvira.tdl.data

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/**
 * 按本地缓存安排闹钟，每条纪念日可有多条提醒（每个提前量一条）。
 * 只排未来 401 天内、当天 9 点的提醒，总数不超过 MAX_COUNT。
 */
object ReminderScheduler {
  internal const val CHANNEL_ID = "tdl-anniversary"
  private const val CHANNEL_NAME = "纪念日提醒"
  private const val FIRE_HOUR = 9
  private const val PREFIX = "tdl-anniversary-"
  /**
   * Cap on alarms per refresh call, counted across all items together.
   */
  private const val MAX_COUNT = 60
  /** The items of the last refresh, so alarms of an item since deleted are cancelled too. */
  private var armed: List<NativeAnniversary> = emptyList()

  fun ensureChannel(context: Context) {
    // Returns quietly when the service is unavailable, and creates the channel only if it is
    // missing, so repeated calls change nothing.
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    if (manager.getNotificationChannel(CHANNEL_ID) == null) {
      manager.createNotificationChannel(
        NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT).apply {
          description = "纪念日当天的提醒"
        }
      )
    }
  }

  fun refresh(context: Context, items: List<NativeAnniversary>, requestAccess: Boolean = false) {
    ensureChannel(context)
    val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
    // Clears alarms from an earlier refresh first, so reminders whose day no longer matches a lead
    // time, or whose item is gone, do not stay armed; an empty list ends here after cancelling.
    cancelAll(context, (armed + items).distinctBy { it.id })
    armed = items
    if (items.isEmpty()) return

    val today = LocalDate.now()
    val now = LocalDateTime.now()

    // 日期优先：逐日扫描，每个日期上按列表顺序检查各纪念日
    var count = 0
    // Scanning dates first means that when the cap is hit, the earliest reminders across all items
    // survive, not every reminder of the first items in the list.
    var offset = 0
    while (offset < 401 && count < MAX_COUNT) {
      val day = today.plusDays(offset.toLong())
      for (item in items) {
        if (count >= MAX_COUNT) break
        if (!item.visible) continue
        val ladder = item.advances.filter { it >= 0 }
        if (ladder.isEmpty()) continue
        // A startDate that fails to parse is passed as null rather than aborting the scan.
        val occurrence = LunarCalendar.nextOccurrence(
          item.year,
          item.month,
          item.day,
          item.isLunar,
          item.startDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
          day
        ) ?: continue
        for (advance in ladder) {
          // Example: with lead times [0, 3] and an occurrence three days after the scanned day,
          // only lead time 3 matches, giving a 09:00 alarm on the scanned day.
          if (occurrence.date.minusDays(advance.toLong()) != day) continue
          if (count >= MAX_COUNT) break
          val fireAt = LocalDateTime.of(day, LocalTime.of(FIRE_HOUR, 0))
          // Only offset 0 can be skipped here, when refresh runs after 09:00 today.
          if (fireAt.isBefore(now)) continue
          schedule(context, alarmManager, item, day, fireAt)
          count += 1
        }
      }
      offset += 1
    }
  }

  private fun schedule(
    context: Context,
    alarmManager: AlarmManager,
    item: NativeAnniversary,
    day: LocalDate,
    fireAt: LocalDateTime
  ) {
    val triggerAt = fireAt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    val intent = Intent(context, ReminderReceiver::class.java).apply {
      putExtra("title", "不拖日程 · 纪念日提醒")
      putExtra("body", item.name)
      putExtra("id", "$PREFIX${item.id}-$day")
    }
    // Only one lead time can land on a given day, so each item has at most one alarm per day and
    // this key stays distinct.
    val pending = PendingIntent.getBroadcast(
      context,
      "$PREFIX${item.id}$day".hashCode(),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // Android 12 and later may deny exact alarms, so this falls back to an inexact alarm that the
    // system may delay.
    val canExact = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) alarmManager.canScheduleExactAlarms() else true
    try {
      if (canExact) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
      else alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pending)
    } catch (_: Throwable) {
      // 排程失败时忽略，不崩溃
    }
  }

  /**
   * Extras play no part in PendingIntent matching, so this bare Intent with the same request code
   * finds the alarms schedule created.
   */
  fun cancelAll(context: Context, items: List<NativeAnniversary>) {
    val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
    val today = LocalDate.now()
    for (item in items) {
      for (offset in 0 until 401) {
        val day = today.plusDays(offset.toLong())
        val intent = Intent(context, ReminderReceiver::class.java)
        val pending = PendingIntent.getBroadcast(
          context,
          "$PREFIX${item.id}$day".hashCode(),
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        try { alarmManager.cancel(pending) } catch (_: Throwable) {}
      }
    }
  }
}
