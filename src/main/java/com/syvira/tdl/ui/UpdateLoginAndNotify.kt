/*
 * Awaits the repo's login update with the current and new password, then passes its Boolean to
 * onResult.
 */
package com.syvira.tdl.ui

/** Cập nhật thông tin đăng nhập qua repo rồi trả kết quả cho onResult. */
suspend fun updateLoginAndNotify(
    model: TdlViewModel,
    account: String,
    current: String,
    newPassword: String,
    onResult: (Boolean) -> Unit,
) {
    onResult(model.repo.updateLogin(account, current, newPassword))
}
