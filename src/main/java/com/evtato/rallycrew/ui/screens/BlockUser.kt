/*
 * Marks the other user as blocked, discarding any exception the repository throws.
 */
package com.evtato.rallycrew.ui.screens

import com.evtato.rallycrew.data.Repository

internal suspend fun blockUser(repo: Repository, otherId: String) { runCatching { repo.setUserBlockedByMe(otherId, true) } }
