/*
 * Provides the single preferences DataStore, named tdl_widget_cache, that WidgetCache reads and
 * writes.
 */
@file:JvmName("WidgetCacheKt")

package com.syvira.tdl.widget

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.widgetStore by preferencesDataStore(name = "tdl_widget_cache")
