/*
 * Base of the app tests: MainActivity started by Robolectric, talking over HTTP to the backend
 * stand-in from stubs/, which runs once per test JVM on a loopback port.
 */
package com.syvira.tdl

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.syvira.tdl.data.LabTaskList
import com.syvira.tdl.data.SessionStore
import com.syvira.tdl.data.TdlApi
import com.syvira.tdl.stub.BackendStub
import com.syvira.tdl.ui.TdlViewModel
import com.syvira.tdl.widget.WidgetCache
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    // The DataStores outlive a test in this JVM, so every test starts signed out. Each Robolectric
    // sandbox has its own stub, so the app is pointed at this one before it starts.
    @get:Rule(order = 0)
    val signedOut = object : ExternalResource() {
        override fun before() = runBlocking {
            System.setProperty("tdl.api", apiUrl)
            SessionStore(ApplicationProvider.getApplicationContext()).clear()
            WidgetCache.saveToken(ApplicationProvider.getApplicationContext(), null)
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        val stub = BackendStub()
        private val apiUrl = "http://127.0.0.1:${stub.start()}/"
        private var accounts = 0
    }

    /** The view model that the running MainActivity's TdlApp uses. */
    val viewModel: TdlViewModel get() = ViewModelProvider(rule.activity)[TdlViewModel::class.java]

    fun newAccount() = "user${++accounts}"

    fun phoneOf(account: String) = "139%08d".format(account.filter(Char::isDigit).toInt())

    fun registerByApi(account: String, password: String = "secret1") = runBlocking {
        val api = TdlApi()
        val phone = phoneOf(account)
        api.send("v1/challenges", "POST", body = api.bodyOf("phone" to phone, "purpose" to "register")) { it }
        val code = stub.codeFor(phone, "register")
        api.send("v1/register", "POST", body = api.bodyOf("phone" to phone, "code" to code, "account" to account, "password" to password)) { it }
    }

    fun signIn(account: String = newAccount(), password: String = "secret1"): String {
        registerByApi(account, password)
        waitForText("账号")
        rule.onNode(hasText("账号") and hasSetTextAction()).performTextInput(account)
        rule.onNode(hasText("密码") and hasSetTextAction()).performTextInput(password)
        rule.onNode(hasText("登录") and hasClickAction()).performClick()
        waitForText("今日安排")
        return account
    }

    fun waitForText(text: String, timeoutMs: Long = 10_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Runs the main looper's work that is due within the next ms milliseconds, such as a debounced save. */
    fun idleFor(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.waitForIdle()
    }

    fun schedule(account: String): LabTaskList = TdlApi().json.decodeFromString(LabTaskList.serializer(), stub.schedule(account)!!)
}
