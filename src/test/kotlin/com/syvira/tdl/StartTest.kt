/*
 * The start reaches the sign-in screen (and leaves target/start.png, the README's start
 * command), and a kept token reopens Home with the schedule after a restart.
 */
package com.syvira.tdl

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {
    @Test
    fun startShowsSignIn() {
        waitForText("账号")
        rule.onNode(hasText("密码") and hasSetTextAction()).assertExists()
        rule.runOnUiThread {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @Test
    fun keptTokenReopensHomeAfterRestart() {
        signIn()
        viewModel.addTask("恢复后仍在")
        waitForText("恢复后仍在")
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use { waitForText("恢复后仍在") }
    }
}
