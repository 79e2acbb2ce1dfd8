/*
 * Settings screen: the profile, rows that open one SettingDialog each (name, login, phone,
 * subscription, log out, delete) and the schedule, anniversary and import sheets from ui/sheet.
 */
package com.syvira.tdl.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvira.tdl.ui.TdlViewModel
import com.syvira.tdl.ui.sendPhoneChangeCodeAndNotify
import com.syvira.tdl.ui.sheet.AnniversarySheet
import com.syvira.tdl.ui.sheet.ImportBackupDialog
import com.syvira.tdl.ui.sheet.ScheduleSettingsSheet
import com.syvira.tdl.ui.updateDisplayNameAndNotify
import com.syvira.tdl.ui.updateLoginAndNotify
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.launch

/**
 * Reads profile, busy and message from the view model. Two pieces of remembered state, dialog and
 * sheet, decide which overlay is drawn. The rows only set one of those two values. The when blocks
 * after the scrolling Column draw the chosen sheet and the chosen dialog.
 */
@Composable
fun SettingsScreen(viewModel: TdlViewModel, onBack: () -> Unit) {
    // collectAsState recomposes the screen whenever the profile, busy or message flow emits.
    val profile by viewModel.profile.collectAsState()
    val busy by viewModel.busy.collectAsState()
    val message by viewModel.message.collectAsState()
    // Coroutines launched from dialog buttons belong to this scope, so they are cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // null means no dialog is open. Setting a new value replaces whatever dialog was showing.
    var dialog by remember { mutableStateOf<SettingDialog?>(null) }
    // "schedule", "anniversary" or "import" opens that sheet from ui/sheet.
    var sheet by remember { mutableStateOf<String?>(null) }
    // After logOut or deleteAccount the profile is gone and TdlApp swaps this screen out.
    val user = profile ?: return

    // Only the header, profile card, message and rows scroll. The sheets and dialogs are drawn
    // outside this Column.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).verticalScroll(rememberScrollState())) {
        Row(Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "返回") }
            Text("设置", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        Column(
            Modifier.padding(16.dp).fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f), RoundedCornerShape(11.dp))
                .padding(16.dp),
        ) {
            // A null displayName falls back to the account. An empty displayName is shown as
            // empty.
            Text(user.displayName ?: user.account, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text("账号：${user.account}", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The phone line is shown only when maskedPhone is non-null.
            user.maskedPhone?.let { Text("手机号：$it", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            Text(user.accessLabel, fontSize = 13.sp, color = MaterialTheme.colorScheme.primary)
        }
        // The view model's current message, if any, sits between the profile card and the rows.
        message?.let { Text(it, Modifier.padding(horizontal = 20.dp), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // Each row only sets dialog or sheet. The matching when block below draws the result.
        SettingRow("修改显示名称") { dialog = SettingDialog.Rename }
        SettingRow("账号与密码") { dialog = SettingDialog.Login }
        SettingRow("更换手机号") { dialog = SettingDialog.Phone }
        SettingRow("订阅状态") { dialog = SettingDialog.Subscription }
        SettingRow("日程类型与颜色") { sheet = "schedule" }
        SettingRow("纪念日管理") { sheet = "anniversary" }
        SettingRow("导入旧版备份") { sheet = "import" }
        SettingRow("退出登录") { dialog = SettingDialog.LogOut }
        SettingRow("删除账号") { dialog = SettingDialog.Delete }
    }

    // The when has no else branch, so a null sheet or any other string draws nothing. Each sheet's
    // callback clears sheet to close itself.
    when (sheet) {
        "schedule" -> ScheduleSettingsSheet(viewModel) { sheet = null }
        "anniversary" -> AnniversarySheet(viewModel) { sheet = null }
        "import" -> ImportBackupDialog(viewModel) { sheet = null }
    }

    // Each dialog keeps its fields while open; a call that succeeds closes it.
    val close = { dialog = null }
    // When a call reports false, the dialog stays open with its fields intact so the user can
    // retry.
    val done = { ok: Boolean -> if (ok) dialog = null }
    // Each branch's remembered fields leave composition when dialog changes. Reopening a dialog
    // therefore starts from the initial values again, for example Rename starts from
    // user.displayName.
    when (dialog) {
        SettingDialog.Rename -> {
            // The field starts from the current display name, or from an empty string when none is
            // set.
            var name by remember { mutableStateOf(user.displayName ?: "") }
            // Confirm needs a non-blank name and no call in progress. The name is trimmed before
            // sending, so "  Li " is sent as "Li".
            FormDialog("修改显示名称", "保存", !busy && name.isNotBlank(), close, {
                scope.launch { updateDisplayNameAndNotify(viewModel, name.trim(), done) }
            }) { Field("显示名称", name) { name = it } }
        }
        SettingDialog.Login -> {
            var account by remember { mutableStateOf("") }
            var newPassword by remember { mutableStateOf("") }
            var current by remember { mutableStateOf("") }
            // Confirm needs the current password plus at least one of a new account or a new
            // password. With "x" as the current password and both other fields empty, it stays
            // disabled.
            val ready = !busy && current.isNotEmpty() && (account.isNotEmpty() || newPassword.isNotEmpty())
            FormDialog("账号与密码", "保存", ready, close, {
                // Empty account or password strings are passed as they are, and the hint text says
                // such fields stay unchanged.
                scope.launch { updateLoginAndNotify(viewModel, account, current, newPassword, done) }
            }) {
                Text("留空的项保持不变。", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Field("新账号", account) { account = it }
                Field("新密码", newPassword, true) { newPassword = it }
                Field("当前密码", current, true) { current = it }
            }
        }
        SettingDialog.Phone -> {
            var newPhone by remember { mutableStateOf("") }
            var oldCode by remember { mutableStateOf("") }
            var newCode by remember { mutableStateOf("") }
            var sent by remember { mutableStateOf<String?>(null) }
            // All three fields must be filled before the change can be submitted.
            val ready = !busy && newPhone.isNotEmpty() && oldCode.isNotEmpty() && newCode.isNotEmpty()
            // changeBoundPhone is called directly with done, unlike the launched calls in the
            // Rename and Login dialogs.
            FormDialog("更换手机号", "更换", ready, close, { viewModel.changeBoundPhone(newPhone, oldCode, newCode, done) }) {
                Field("新手机号", newPhone, type = KeyboardType.Phone) { newPhone = it }
                Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                    // Two buttons request a code for the same new number. The side argument, "old"
                    // or "new", says which phone receives it.
                    listOf("old" to "发送到原手机", "new" to "发送到新手机").forEach { (side, label) ->
                        TextButton(enabled = !busy && newPhone.isNotEmpty(), onClick = {
                            scope.launch { sendPhoneChangeCodeAndNotify(viewModel, newPhone, side) { ok -> if (ok) sent = "验证码已发送" } }
                        }) { Text(label, fontSize = 14.sp) }
                    }
                }
                sent?.let { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                Field("原手机验证码", oldCode, type = KeyboardType.Number) { oldCode = it }
                Field("新手机验证码", newCode, type = KeyboardType.Number) { newCode = it }
            }
        }
        SettingDialog.Subscription -> {
            // The profile's times are epoch seconds; only the date is shown.
            fun date(seconds: Double) = Instant.ofEpochSecond(seconds.toLong()).atZone(ZoneId.systemDefault()).toLocalDate()
            AlertDialog(
                onDismissRequest = close,
                confirmButton = { TextButton(onClick = close) { Text("好", fontSize = 17.sp) } },
                title = { Text("订阅状态", fontSize = 17.sp) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(user.accessLabel, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        // Text returns Unit, which is non-null, so the trial line appears only
                        // when subscriptionEndsAt is null. When both times are null, no date line
                        // is shown.
                        user.subscriptionEndsAt?.let { Text("订阅到期：${date(it)}", fontSize = 14.sp) }
                            ?: user.trialEndsAt?.let { Text("试用到期：${date(it)}", fontSize = 14.sp) }
                        // Both null and false show the in-app purchase note.
                        if (user.billingAvailable != true) {
                            Text("暂不支持在应用内购买。", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                },
            )
        }
        // The dialog is cleared before logOut is called. Cancel and an outside tap only close it.
        SettingDialog.LogOut -> AlertDialog(
            onDismissRequest = close,
            confirmButton = { TextButton(onClick = { dialog = null; viewModel.logOut() }) { Text("退出", fontSize = 17.sp) } },
            dismissButton = { TextButton(onClick = close) { Text("取消", fontSize = 17.sp) } },
            title = { Text("退出当前账号？", fontSize = 17.sp) },
            text = { Text("退出后需要重新登录。") },
        )
        SettingDialog.Delete -> {
            var password by remember { mutableStateOf("") }
            // The dialog closes only when deleteAccount reports success. Until then the password
            // stays in the field.
            FormDialog("删除账号？", "删除", !busy && password.isNotEmpty(), close, { viewModel.deleteAccount(password, done) }) {
                Text("账号和全部日程将被永久删除，此操作无法撤销。", fontSize = 13.sp, color = MaterialTheme.colorScheme.error)
                Field("当前密码", password, true) { password = it }
            }
        }
        // No dialog is open, so nothing is drawn.
        null -> Unit
    }
}

/**
 * The whole row is clickable and is followed by a divider inset 20dp on each side.
 */
@Composable
private fun SettingRow(label: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight takes the free width, which pushes the chevron to the end of the row.
        Text(label, Modifier.weight(1f), fontSize = 16.sp)
        // The null content description leaves the chevron out of accessibility, since the label
        // already names the row.
        Icon(Icons.Outlined.ChevronRight, null, Modifier.size(17.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    HorizontalDivider(Modifier.padding(horizontal = 20.dp), color = MaterialTheme.colorScheme.outlineVariant.copy(0.35f))
}

/**
 * enabled gates only the confirm button. Cancel and dismissing from outside always work, even
 * while busy.
 */
@Composable
private fun FormDialog(
    title: String,
    confirm: String,
    enabled: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The content lambda is laid out in a Column with 8dp spacing as the dialog's text slot.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm, enabled = enabled) { Text(confirm, fontSize = 17.sp) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", fontSize = 17.sp) } },
        title = { Text(title, fontSize = 17.sp) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { content() } },
    )
}

/**
 * When secret is true it overrides type: the keyboard becomes Password and the text is masked.
 * Field("当前密码", v, true) ignores any type given.
 */
@Composable
private fun Field(label: String, value: String, secret: Boolean = false, type: KeyboardType = KeyboardType.Text, onChange: (String) -> Unit) {
    // singleLine keeps each field to one line, so Enter does not insert a newline.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (secret) KeyboardType.Password else type),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
    )
}
