/*
 * Awaits the repo's code request for phone and purpose, then passes its Boolean to onResult.
 */
package com.syvira.tdl.ui

/** Gửi yêu cầu mã qua repo rồi trả kết quả cho onResult. */
suspend fun requestCodeAndNotify(
    model: TdlViewModel,
    phone: String,
    purpose: String,
    onResult: (Boolean) -> Unit,
) {
    onResult(model.repo.requestCode(phone, purpose))
}
