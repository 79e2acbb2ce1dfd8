/*
 * Gives each Context access to one process-wide DataStore named tdl_session, which SessionStore
 * reads and edits.
 */
@file:JvmName("SessionStoreKt")

package com.syvira.tdl.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

internal val Context.sessionStore: DataStore<Preferences> by preferencesDataStore(name = "tdl_session")
