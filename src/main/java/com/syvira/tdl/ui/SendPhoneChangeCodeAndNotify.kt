/*
 * Awaits the repo sending a code to newPhone, then passes its Boolean to onResult.
 */
package com.syvira.tdl.ui

/** Gửi mã tới số mới qua repo rồi trả kết quả cho onResult. */
suspend fun sendPhoneChangeCodeAndNotify(
    model: TdlViewModel,
    newPhone: String,
    side: String,
    onResult: (Boolean) -> Unit,
) {
    onResult(model.repo.sendPhoneChangeCode(newPhone, side))
}
