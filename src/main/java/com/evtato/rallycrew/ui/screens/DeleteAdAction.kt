/*
 * Suspends while the repository deletes the ad identified by ad.id.
 */
package com.evtato.rallycrew.ui.screens

import com.evtato.rallycrew.data.Ad
import com.evtato.rallycrew.data.Repository

internal suspend fun deleteAdAction(
    repo: Repository,
    ad: Ad,
) {
    repo.deleteAd(ad.id)
}
