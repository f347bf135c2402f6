/*
 * Builds the app's navigation graph. It creates one preferences store and one API client, collects
 * the stored settings as state, and routes between these screens: welcome, role selection, parent
 * registration and home, per-child blocking, settings and the child device screen. Most screens
 * receive the shared settings, prefs, api and snackbar host, so values saved through prefs reach
 * them again through the collected settings. Screens report user actions only through callbacks,
 * and this function decides where each callback navigates and which back-stack entries it removes.
 */
package com.alsafen.parental.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.alsafen.parental.data.DemoPreferences
import com.alsafen.parental.data.DemoSettings
import com.alsafen.parental.data.ParentalApi
import kotlinx.coroutines.launch

@Composable
fun ParentalAppNav(snack: SnackbarHostState) {
    val context = LocalContext.current
    // remember keeps a single DemoPreferences and ParentalApi across recompositions, so every
    // screen works with the same instances.
    val prefs = remember { DemoPreferences(context) }
    val api = remember { ParentalApi() }
    val navController = rememberNavController()
    val scope = rememberCoroutineScope()
    // Until the flow emits, an initial DemoSettings with onboardingDone false is used, so the
    // first frame computes welcome as the start destination.
    val settings by prefs.settings.collectAsState(
        initial = DemoSettings(
            "https://parental-api.example",
            "demo-secret",
            false,
            null,
            "",
            "",
            "",
            "",
            "",
            "[]",
            "",
            "",
            "",
        )
    )

    // The start route comes from the collected settings. With onboardingDone true it is role, and
    // otherwise it is welcome.
    val startDestination = if (settings.onboardingDone) "role" else "welcome"

    NavHost(navController = navController, startDestination = startDestination) {
        composable("welcome") {
            WelcomeScreen(
                onContinue = {
                    scope.launch {
                        // The flag is saved inside the coroutine before navigate is called, so
                        // navigation happens only after the write returns.
                        prefs.setOnboardingDone(true)
                        navController.navigate("role") {
                            // Popping welcome inclusively takes it off the back stack, so pressing
                            // back on role selection does not show welcome again.
                            popUpTo("welcome") { inclusive = true }
                        }
                    }
                },
                onOpenSettings = { navController.navigate("settings") },
            )
        }
        // The chosen role is saved in a launched coroutine, and navigation does not wait for it.
        // launchSingleTop keeps repeated taps from stacking the same screen twice.
        composable("role") {
            RoleSelectScreen(
                onOpenSettings = { navController.navigate("settings") },
                onParent = {
                    scope.launch { prefs.setLastRole("parent") }
                    navController.navigate("parent/register") { launchSingleTop = true }
                },
                onChild = {
                    scope.launch { prefs.setLastRole("child") }
                    navController.navigate("child/home") { launchSingleTop = true }
                },
            )
        }
        composable("parent/register") {
            ParentProfileSetupScreen(
                settings = settings,
                prefs = prefs,
                api = api,
                snack = snack,
                onOpenSettings = { navController.navigate("settings") },
                onBack = { navController.popBackStack() },
                onContinue = {
                    navController.navigate("parent/home") {
                        // Registration is removed once it is done, so pressing back from parent
                        // home does not reopen the setup screen.
                        popUpTo("parent/register") { inclusive = true }
                    }
                },
            )
        }
        composable("parent/home") {
            ParentHomeScreen(
                settings = settings,
                prefs = prefs,
                api = api,
                snack = snack,
                onOpenSettings = { navController.navigate("settings") },
                onChangeProfile = { navController.navigate("parent/register") },
                onRequireProfile = { navController.navigate("parent/register") { launchSingleTop = true } },
                onOpenChildBlocking = { childId ->
                    navController.navigate(Routes.childBlocking(childId))
                },
                onProfileDeleted = {
                    navController.navigate("parent/register") {
                        // After the profile is deleted, parent/home is popped. Back then cannot
                        // return to a home screen for a profile that no longer exists.
                        popUpTo("parent/home") { inclusive = true }
                    }
                },
            )
        }
        // childId travels as a path segment built by Routes.childBlocking. If the argument is
        // absent, orEmpty passes an empty string instead of null.
        composable(
            route = "parent/child/{childId}/blocking",
            arguments = listOf(
                navArgument("childId") { type = NavType.StringType }
            ),
        ) { entry ->
            val childId = entry.arguments?.getString("childId").orEmpty()
            ChildBlockingScreen(
                childId = childId,
                settings = settings,
                api = api,
                snack = snack,
                onBack = { navController.popBackStack() },
            )
        }
        composable("settings") {
            SettingsScreen(
                prefs = prefs,
                settings = settings,
                api = api,
                snack = snack,
                onBack = { navController.popBackStack() },
                onResetToRoleSelect = {
                    // Clear the whole back stack before showing role selection again
                    navController.navigate("role") {
                        // The graph id is the root of the stack, and inclusive removes it as well,
                        // which leaves role as the only entry.
                        popUpTo(navController.graph.id) { inclusive = true }
                        // This stops a second role entry from being created if role is already on
                        // top.
                        launchSingleTop = true
                    }
                },
            )
        }
        // This screen is reached only through the child choice on role selection, and it gets no
        // back callback.
        composable("child/home") {
            ChildDeviceScreen(
                prefs = prefs,
                settings = settings,
                api = api,
                snack = snack,
                onOpenSettings = { navController.navigate("settings") },
            )
        }
    }
}
