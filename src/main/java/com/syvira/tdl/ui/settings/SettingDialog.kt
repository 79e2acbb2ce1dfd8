/*
 * Names the six dialogs the settings screen can open.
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
