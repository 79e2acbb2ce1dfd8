/*
 * The sign-in screen: code requests, registration, both logins and the password reset.
 */
package com.syvira.tdl

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Each test begins signed out, through the rule in AppTest, and drives the sign-in screen by its
 * labels.
 */
class AuthTest : AppTest() {
    /**
     * onNode needs exactly one node that both shows the label and accepts text, otherwise the
     * lookup fails.
     */
    private fun type(label: String, text: String) = rule.onNode(hasText(label) and hasSetTextAction()).performTextInput(text)
    private fun click(label: String) = rule.onNode(hasText(label) and hasClickAction()).performClick()

    // Asks for a code in the current mode and returns the one the stand-in sent.
    private fun code(phone: String, purpose: String): String {
        // The phone is typed into the current mode's phone field, and the code request goes out
        // from the same screen.
        type("手机号", phone)
        click("获取验证码")
        // Waiting for the confirmation makes sure the request has reached the stub before the code
        // is read from it.
        waitForText("验证码请求已提交")
        return stub.codeFor(phone, purpose)!!
    }

    @Test fun registerWithCode() {
        val account = newAccount()
        waitForText("创建账号")
        click("创建账号")
        // The code is fetched for the "register" purpose, which matches the mode opened by "创建账号".
        type("验证码", code(phoneOf(account), "register"))
        type("账号", account)
        type("密码", "secret1")
        click("注册")
        waitForText("今日安排")
        assertEquals(account, schedule(account).profile.account)
    }

    @Test fun passwordLoginShowsRefusalThenSucceeds() {
        val account = newAccount()
        registerByApi(account)
        waitForText("账号")
        type("账号", account)
        type("密码", "wrong")
        click("登录")
        waitForText("账号或密码错误")
        // performTextInput appends, so the wrong password must be cleared before the right one is
        // typed.
        rule.onNode(hasText("密码") and hasSetTextAction()).performTextClearance()
        type("密码", "secret1")
        click("登录")
        waitForText("今日安排")
    }

    @Test fun codeLogin() {
        val account = newAccount()
        registerByApi(account)
        waitForText("验证码登录")
        click("验证码登录")
        // Code login uses the "login" purpose. The account is found from the phone number alone.
        type("验证码", code(phoneOf(account), "login"))
        click("登录")
        waitForText("今日安排")
    }

    @Test fun resetPasswordThenLogIn() {
        val account = newAccount()
        registerByApi(account)
        waitForText("忘记密码")
        click("忘记密码")
        type("验证码", code(phoneOf(account), "reset"))
        // The new password is typed into the reset form's "新密码" field.
        type("新密码", "secret2")
        click("重设密码")
        // Back in PASSWORD mode, the password field still holds the new password.
        waitForText("密码已重设")
        type("账号", account)
        click("登录")
        waitForText("今日安排")
    }
}
