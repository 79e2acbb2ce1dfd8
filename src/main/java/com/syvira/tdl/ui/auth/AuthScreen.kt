/*
 * Sign-in screen in four AuthMode modes: password or code login, registration and password reset,
 * with links between them and the repository's message under the form.
 */
package com.syvira.tdl.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvira.tdl.ui.TdlViewModel
import com.syvira.tdl.ui.requestCodeAndNotify
import com.syvira.tdl.ui.resetPasswordAndNotify
import kotlinx.coroutines.launch

/**
 * The mode and the four field values live in remembered state, so they persist across
 * recomposition. Busy and message come from the view model: busy gates the buttons, and message
 * fills the text under the form.
 */
@Composable
fun AuthScreen(viewModel: TdlViewModel) {
    val busy by viewModel.busy.collectAsState()
    val message by viewModel.message.collectAsState()
    val scope = rememberCoroutineScope()
    // The screen starts in password login. Only the bottom links and a successful reset change the
    // mode.
    var mode by remember { mutableStateOf(AuthMode.PASSWORD) }
    // The fields are shared by all modes, so a reset's phone and new password carry over to login.
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(mode.title, Modifier.semantics { heading() }, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // Every mode except password login needs a phone number and a code, so code login,
        // registration and reset show these two fields and the code button.
        if (mode != AuthMode.PASSWORD) {
            AuthField("手机号", phone, KeyboardType.Phone) { phone = it }
            Row(verticalAlignment = Alignment.CenterVertically) {
                AuthField("验证码", code, KeyboardType.Number, Modifier.weight(1f)) { code = it }
                // The purpose tells the code request which flow it serves. Password mode never
                // reaches this branch, so the else branch covers code login only.
                val purpose = when (mode) {
                    AuthMode.REGISTER -> "register"
                    AuthMode.RESET -> "reset"
                    else -> "login"
                }
                // The request runs in the screen's coroutine scope with an empty trailing lambda,
                // so any visible result comes from the view model's busy and message state. The
                // button stays disabled while busy or while the phone field is empty.
                TextButton(
                    onClick = { scope.launch { requestCodeAndNotify(viewModel, phone, purpose) { } } },
                    enabled = !busy && phone.isNotEmpty(),
                ) { Text("获取验证码", fontSize = 14.sp) }
            }
        }
        // Only password login and registration show the account field.
        if (mode == AuthMode.PASSWORD || mode == AuthMode.REGISTER) AuthField("账号", account) { account = it }
        if (mode != AuthMode.CODE) {
            // Code login is the one mode without a password. In reset, the same field is
            // relabelled as the new password, so after a successful reset that text is still in
            // place for login.
            AuthField(if (mode == AuthMode.RESET) "新密码" else "密码", password, KeyboardType.Password) { password = it }
        }
        // The submit button is ready only when not busy and every field the mode shows is
        // non-empty. Blank spaces count as content. For example, in reset with a phone and a code
        // but an empty password, ready is false.
        val ready = !busy && when (mode) {
            AuthMode.PASSWORD -> account.isNotEmpty() && password.isNotEmpty()
            AuthMode.CODE -> phone.isNotEmpty() && code.isNotEmpty()
            AuthMode.REGISTER -> phone.isNotEmpty() && code.isNotEmpty() && account.isNotEmpty() && password.isNotEmpty()
            AuthMode.RESET -> phone.isNotEmpty() && code.isNotEmpty() && password.isNotEmpty()
        }
        // Three modes hand straight to the view model. Reset runs in a coroutine because its
        // helper reports an outcome, and only an ok outcome switches back to password login.
        Button(
            onClick = {
                when (mode) {
                    AuthMode.PASSWORD -> viewModel.loginWithPassword(account, password)
                    AuthMode.CODE -> viewModel.loginWithCode(phone, code)
                    AuthMode.REGISTER -> viewModel.register(phone, code, account, password)
                    AuthMode.RESET -> scope.launch {
                        resetPasswordAndNotify(viewModel, phone, code, password) { ok -> if (ok) mode = AuthMode.PASSWORD }
                    }
                }
            },
            enabled = ready,
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) {
            Text(
                when (mode) {
                    AuthMode.REGISTER -> "注册"
                    AuthMode.RESET -> "重设密码"
                    else -> "登录"
                },
                fontSize = 16.sp,
            )
        }
        // The view model's latest message, if there is one, shows in a muted colour below the
        // button.
        message?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
        // Each mode links to the modes reachable from it.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            when (mode) {
                AuthMode.PASSWORD -> AuthLink("验证码登录") { mode = AuthMode.CODE }
                AuthMode.CODE -> AuthLink("密码登录") { mode = AuthMode.PASSWORD }
                else -> AuthLink("返回登录") { mode = AuthMode.PASSWORD }
            }
            // Registration and reset show only the return link. The two login modes also link to
            // registration and reset.
            if (mode == AuthMode.PASSWORD || mode == AuthMode.CODE) {
                AuthLink("创建账号") { mode = AuthMode.REGISTER }
                AuthLink("忘记密码") { mode = AuthMode.RESET }
            }
        }
    }
}

/**
 * A single-line outlined field whose keyboard follows type. Only the Password type also masks the
 * text. The default modifier fills the width, and the code field passes a weighted modifier so it
 * can share its row with the button.
 */
@Composable
private fun AuthField(
    label: String,
    value: String,
    type: KeyboardType = KeyboardType.Text,
    modifier: Modifier = Modifier.fillMaxWidth(),
    onChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

/**
 * A small text button used for switching between modes.
 */
@Composable
private fun AuthLink(text: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(text, fontSize = 14.sp) }
}
