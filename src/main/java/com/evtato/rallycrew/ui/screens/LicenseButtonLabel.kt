/*
 * Labels the license button: verified profiles get a revoke action, unverified ones a confirm
 * action that names their license type.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.evtato.rallycrew.data.UserProfile

@Composable
internal fun RowScope.LicenseButtonLabel(profile: UserProfile) {
    Text(
        if (profile.licenseVerified) "Revoca \"Licenza verificata\""
        else "Conferma licenza (${profile.licenseType})",
    )
}
