/*
 * Acts as a no-argument callback that marks a profile's licence as verified in the repository.
 */
package com.evtato.rallycrew.ui.screens

import com.evtato.rallycrew.data.Repository
import com.evtato.rallycrew.data.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class VerifyLicenseAction(
    private val scope: CoroutineScope,
    private val repo: Repository,
    private val profile: UserProfile,
) : () -> Unit {
    override fun invoke() {
        // Each call starts a new coroutine and returns at once; it always passes true.
        scope.launch { repo.setLicenseVerified(profile.uid, true) }
    }
}
