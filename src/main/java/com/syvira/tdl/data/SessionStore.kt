/*
 * Keeps one token string under active_token in the shared tdl_session DataStore, read and edited
 * through suspend calls.
 */
package com.syvira.tdl.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

/** 活动令牌持久化（DataStore Preferences）。 */
class SessionStore(private val context: Context) {
  private val tokenKey = stringPreferencesKey("active_token")

  /**
   * Null means no token was stored or it was cleared.
   */
  suspend fun read(): String? = context.sessionStore.data.first()[tokenKey]

  suspend fun store(token: String) {
    context.sessionStore.edit { it[tokenKey] = token }
  }

  suspend fun clear() {
    context.sessionStore.edit { it.remove(tokenKey) }
  }
}
