/*
 * Awaits the repo's password reset, then passes its Boolean to onResult.
 */
package com.syvira.tdl.ui

/** Đặt lại mật khẩu qua repo rồi trả kết quả cho onResult. */
suspend fun resetPasswordAndNotify(
    model: TdlViewModel,
    phone: String,
    code: String,
    password: String,
    onResult: (Boolean) -> Unit,
) {
    val ok = model.repo.resetPassword(phone, code, password)
    // Not reached if resetPassword throws.
    onResult(ok)
}
