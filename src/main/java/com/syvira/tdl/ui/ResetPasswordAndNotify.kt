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
    // onResult is not reached if resetPassword throws.
    onResult(model.repo.resetPassword(phone, code, password))
}
