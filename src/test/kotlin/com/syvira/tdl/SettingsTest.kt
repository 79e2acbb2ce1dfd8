/*
 * The settings screen's actions, each checked on the screen and in the stand-in's data.
 */
package com.syvira.tdl

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.syvira.tdl.data.SessionStore
import com.syvira.tdl.data.TdlApi
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Each test signs in, opens settings, drives a dialog by its visible labels and then checks the
 * result twice: once on the screen, and once in the account's data read back through
 * schedule(account) or stub.
 */
class SettingsTest : AppTest() {
    /**
     * Matching on the label plus a set-text action picks the editable field rather than a caption
     * with the same words. The lookup fails if more than one node matches.
     */
    private fun type(label: String, text: String) = rule.onNode(hasText(label) and hasSetTextAction()).performTextInput(text)
    /**
     * The text is cleared first so the new value replaces what the field already holds, such as a
     * prefilled name or a wrong password.
     */
    private fun retype(label: String, text: String) = rule.onNode(hasText(label) and hasSetTextAction()).run { performTextClearance(); performTextInput(text) }
    private fun click(label: String) = rule.onNode(hasText(label) and hasClickAction()).performClick()
    /**
     * The row is scrolled into view before the click because settings rows can lie below the
     * visible part of the list.
     */
    private fun row(label: String) = rule.onNode(hasText(label) and hasClickAction()).performScrollTo().performClick()
    // Editor dialogs can run past Robolectric's small screen; their delete entry is clicked through semantics.
    private fun tap(label: String) = rule.onNode(hasText(label)).performSemanticsAction(SemanticsActions.OnClick)
    /**
     * The wait gives up with a timeout failure after 10 seconds of the check staying false.
     */
    private fun waitFor(check: () -> Boolean) = rule.waitUntil(10_000, check)
    /**
     * This waits until no node carries the text, for example a dialog field's label after the
     * dialog closes.
     */
    private fun gone(text: String) = waitFor { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /**
     * The test waits for the first settings row so that later lookups run against the open screen.
     * It returns the signed-in account name for data checks.
     */
    private fun openSettings(): String {
        val account = signIn()
        rule.onNode(hasContentDescription("设置")).performClick()
        waitForText("修改显示名称")
        return account
    }

    @Test fun renameShowsNewName() {
        val account = openSettings()
        row("修改显示名称")
        retype("显示名称", "小林")
        click("保存")
        // Without waiting for the dialog to close, 小林 would already be found in the text field
        // itself.
        gone("显示名称")
        waitForText("小林")
        assertEquals("小林", schedule(account).profile.displayName)
    }

    @Test fun changeAccountAndPassword() {
        val account = openSettings()
        row("账号与密码")
        type("新账号", "${account}x")
        type("新密码", "secret2")
        type("当前密码", "secret1")
        click("保存")
        waitForText("账号信息已更新")
        waitForText("账号：${account}x")
        // The stub keys accounts by name and moves the account to its new key, so the old name
        // finds nothing.
        assertNull(stub.schedule(account))
        // The stub answers 401 unless both the new name and the new password were stored.
        runBlocking { TdlApi().run { send("v1/login/password", "POST", body = bodyOf("account" to "${account}x", "password" to "secret2")) { it } } }
    }

    @Test fun changeBoundPhoneWithBothCodes() {
        val account = openSettings()
        // The new number is "138" plus the last eight digits of the current phone, so its last
        // four digits match the masked value checked below.
        val newPhone = "138" + phoneOf(account).takeLast(8)
        row("更换手机号")
        type("新手机号", newPhone)
        click("发送到原手机")
        waitForText("验证码已发送")
        click("发送到新手机")
        // The second code is sent asynchronously, so the test waits until the stub has recorded it
        // before reading it.
        waitFor { stub.codeFor(newPhone, "phone-change") != null }
        // No SMS is delivered, so each code is read from the stub, which keeps it under the phone
        // and the "phone-change" purpose.
        type("原手机验证码", stub.codeFor(phoneOf(account), "phone-change")!!)
        type("新手机验证码", stub.codeFor(newPhone, "phone-change")!!)
        click("更换")
        waitForText("手机号已更新")
        // The stub masks a phone as its first three digits, then "****", then its last four.
        val masked = "138****" + newPhone.takeLast(4)
        waitForText("手机号：$masked")
        assertEquals(masked, schedule(account).profile.maskedPhone)
    }

    @Test fun subscriptionShowsTrialEnd() {
        val account = openSettings()
        row("订阅状态")
        // trialEndsAt is in seconds (the stub divides milliseconds by 1000), and the screen shows
        // it as a date in the system time zone.
        val end = Instant.ofEpochSecond(schedule(account).profile.trialEndsAt!!.toLong()).atZone(ZoneId.systemDefault()).toLocalDate()
        waitForText("试用到期：$end")
        waitForText("暂不支持在应用内购买")
        assertEquals(2, rule.onAllNodes(hasText("免费试用中")).fetchSemanticsNodes().size)
    }

    @Test fun logOutAfterConfirmation() {
        openSettings()
        row("退出登录")
        click("退出")
        waitForText("验证码登录")
        // After logging out, no session is left in the store.
        assertNull(runBlocking { SessionStore(ApplicationProvider.getApplicationContext()).read() })
    }

    @Test fun deleteAccountNeedsCurrentPassword() {
        val account = openSettings()
        row("删除账号")
        type("当前密码", "wrong")
        click("删除")
        // The stub answers 403 with this exact message when currentPassword does not match, and
        // the screen shows it.
        waitForText("当前密码不正确")
        retype("当前密码", "secret1")
        click("删除")
        waitForText("账号已删除")
        waitForText("验证码登录")
        assertNull(stub.schedule(account))
    }

    @Test fun scheduleSettingsCalendarsAndColour() {
        val account = openSettings()
        row("日程类型与颜色")
        click("添加")
        type("日程类型名称（最多 30 个字符）", "学习")
        click("保存")
        // The default calendar 工作 comes first because the stub's calendar map starts with it and
        // keeps insertion order.
        waitFor { schedule(account).calendars!!.map { it.name } == listOf("工作", "学习") }
        waitForText("学习")
        click("循环事项颜色")
        retype("颜色值", "#288b52")
        click("确定")
        waitFor { schedule(account).preferences!!.repeatColor == "#288b52" }
        waitForText("#288b52")
        click("学习")
        tap("删除此日程类型")
        // The second 删除 confirms the deletion in a follow-up dialog.
        click("删除")
        // A size of 1 means only the default calendar remains; the stub refuses to delete the
        // default calendar.
        waitFor { schedule(account).calendars!!.size == 1 }
        gone("学习")
    }

    @Test fun anniversaryCreateEditDelete() {
        val account = openSettings()
        row("纪念日管理")
        waitForText("共 0 个")
        click("新建")
        type("名称", "生日")
        type("可留空（周年视为 0 岁）", "2000")
        click("保存")
        // 1 January 2000: the next one is today on New Year's Day, otherwise next year's.
        val today = LocalDate.now()
        val next = if (today.dayOfYear == 1) today else LocalDate.of(today.year + 1, 1, 1)
        // days is 0 only on New Year's Day, which selects the 今天 label. On any other day it counts
        // up to next year's 1 January.
        val days = ChronoUnit.DAYS.between(today, next)
        // The age shown is the next occurrence's year minus the birth year 2000; for a next
        // occurrence in year Y+1, the label is 生日（Y+1−2000）.
        waitForText("生日（${next.year - 2000}）")
        waitForText(if (days == 0L) "今天" else "还有 $days 天")
        click("生日（${next.year - 2000}）")
        retype("名称", "纪念")
        click("保存")
        waitForText("纪念（")
        // A single name in the list shows that the edit replaced the entry instead of adding a
        // second one.
        assertEquals(listOf("纪念"), schedule(account).anniversaries!!.map { it.name })
        click("纪念（${next.year - 2000}）")
        tap("删除该日子")
        click("删除")
        waitForText("共 0 个")
        assertEquals(0, schedule(account).anniversaries!!.size)
    }

    @Test fun importLegacyBackupFromPicker() {
        val account = openSettings()
        // The backup holds one monthly entry as a plain string, one daily entry as an object with
        // a day, and one calendar.
        val file = File.createTempFile("backup", ".json").apply {
            writeText("""{"monthly":["读完一本书"],"daily":[{"title":"旧事项","day":"2024-05-01"}],"calendars":[{"name":"旧日历"}]}""")
            deleteOnExit()
        }
        row("导入旧版备份")
        click("选择备份文件…")
        val activity = shadowOf(rule.activity)
        // Robolectric opens no real picker, so the test takes the intent the screen started for a
        // result and answers it with RESULT_OK and the file's URI.
        activity.receiveResult(activity.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Two items are counted: the monthly string and the daily object.
        waitForText("共 2 项安排")
        click("导入")
        // The backup has no summaries section, so 0 summaries are reported, and the one calendar
        // name is new.
        waitForText("已导入 2 项安排、0 条总结、1 个日历分类")
        val data = schedule(account)
        // The titles are compared as a set, so the check does not depend on the order of tasks
        // from different scopes.
        assertEquals(setOf("读完一本书", "旧事项"), data.tasks.map { it.title }.toSet())
        // The imported calendar is added after the default one.
        assertEquals(listOf("工作", "旧日历"), data.calendars!!.map { it.name })
    }
}
