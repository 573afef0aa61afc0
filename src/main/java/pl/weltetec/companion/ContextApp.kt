/*
 * Gives any Context a shortcut to the CompanionApp instance, cast from applicationContext.
 */
package pl.weltetec.companion

import android.content.Context

/**
 * The cast throws ClassCastException if the manifest's application class is not CompanionApp.
 */
val Context.app: CompanionApp get() = applicationContext as CompanionApp
