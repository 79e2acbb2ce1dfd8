/*
 * Picks the app's top-level screen: launch artwork while a saved session is restored, the sign-in
 * screen when there is no profile, and otherwise one of four routed screens with a 200 ms
 * crossfade. Every screen shares one TdlViewModel, and its restoring and profile flows drive the
 * choice.
 */
package com.syvira.tdl

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syvira.tdl.data.SessionStore
import com.syvira.tdl.ui.TdlViewModel
import com.syvira.tdl.ui.auth.AuthScreen
import com.syvira.tdl.ui.calendar.CalendarScreen
import com.syvira.tdl.ui.home.HomeScreen
import com.syvira.tdl.ui.settings.SettingsScreen
import com.syvira.tdl.ui.sheet.SearchScreen
import kotlinx.coroutines.delay

@Composable
fun TdlApp(
    sessionStore: SessionStore,
    context: Context,
    onReady: () -> Unit = {}
) {
    // viewModel() scopes the instance to the current ViewModelStoreOwner, so recompositions reuse
    // it and the factory only runs when none exists yet.
    val viewModel: TdlViewModel = viewModel(factory = TdlViewModel.factory(sessionStore, context))
    val restoring by viewModel.restoring.collectAsState()
    // Keyed on restoring, so if restoring changes within the 80 ms delay, the coroutine is
    // cancelled and onReady waits for the next false value.
    LaunchedEffect(restoring) { if (!restoring) { delay(80); onReady() } }
    val profile by viewModel.profile.collectAsState()
    // A plain remember keeps the route across recompositions but not across configuration changes,
    // so a recreated activity opens on Home.
    var route by remember { mutableStateOf<Route>(Route.Home) }
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentAlignment = Alignment.TopStart) {
        // restoring is checked before profile, so a profile loaded mid-restore stays hidden until
        // restoring turns false.
        if (restoring) {
            Image(painterResource(R.drawable.launch_artwork), contentDescription = "不拖日程，正在恢复登录", modifier = Modifier.fillMaxSize().background(Color.White), contentScale = ContentScale.Fit)
        } else if (profile == null) {
            // Unlike the full-bleed launch image, screens are padded by the status and navigation
            // bar insets.
            Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars).windowInsetsPadding(WindowInsets.navigationBars), contentAlignment = Alignment.TopStart) { AuthScreen(viewModel) }
        } else Crossfade(targetState = route, animationSpec = tween(200), label = "route") { target ->
            Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars).windowInsetsPadding(WindowInsets.navigationBars), contentAlignment = Alignment.TopStart) {
                // This branches on the crossfade's target rather than on route, so the outgoing
                // screen keeps showing its old route while it fades.
                when (target) {
                    // Home gets the settings, calendar and search callbacks in that order. The
                    // other screens get only a callback back to Home.
                    Route.Home -> HomeScreen(viewModel, { route = Route.Settings }, { route = Route.Calendar }, { route = Route.Search })
                    Route.Calendar -> CalendarScreen(viewModel) { route = Route.Home }
                    Route.Settings -> SettingsScreen(viewModel) { route = Route.Home }
                    Route.Search -> SearchScreen(viewModel) { route = Route.Home }
                }
            }
        }
    }
    // After signing out, the next login starts again on the home route.
    if (profile == null && route != Route.Home) route = Route.Home
}

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { TdlApp(SessionStore(applicationContext), this) } }
    }
}
