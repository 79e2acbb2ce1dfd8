/*
 * Names the six dialogs a settings screen can open, private to this file.
 */
package com.syvira.tdl.ui.settings

enum class SettingDialog {
    Rename,
    Login,
    Phone,
    Subscription,
    LogOut,
    Delete
}
