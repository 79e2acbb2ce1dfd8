/*
 * Four sign-in modes, each with a display title; PASSWORD and CODE share one title.
 */
package com.syvira.tdl.ui.auth

enum class AuthMode(val title: String) {
    PASSWORD("登录"),
    CODE("登录"),
    REGISTER("创建账号"),
    RESET("找回密码")
}
