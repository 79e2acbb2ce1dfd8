/*
 * Awaits the repo's display-name update, then reports its Boolean through onResult on the caller's
 * coroutine.
 */
package com.syvira.tdl.ui

/** Cập nhật tên hiển thị qua repo rồi trả kết quả cho onResult. */
suspend fun updateDisplayNameAndNotify(
    model: TdlViewModel,
    name: String,
    onResult: (Boolean) -> Unit,
) {
    onResult(model.repo.updateDisplayName(name))
}
