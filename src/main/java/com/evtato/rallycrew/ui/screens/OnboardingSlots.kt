/*
 * Supplies the onboarding pager's per-page content and the skip button's label as composable
 * lambdas held in one object. The pager calls the page lambda with a page index; it reads the
 * matching entry of STEPS and draws a circular badge, a bold title and body text, stacked and
 * centred. Page 0 gets a navy badge with the launcher artwork, and every later page gets an orange
 * badge with the step's icon. The lambdas are built once and handed out through internal getters.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.evtato.rallycrew.R
import com.evtato.rallycrew.ui.theme.BrandNavyDeep
import com.evtato.rallycrew.ui.theme.BrandOrange

/**
 * Because this is an object, its vals are initialised once, so each getter below returns the same
 * lambda instance on every call rather than a new one per recomposition.
 */
object OnboardingSlots {
    /**
     * page must be a valid index into STEPS, so the pager's page count has to match the number of
     * steps; the step is read for every page, but its icon only matters from page 1 on.
     */
    private val onboardingPageContent: @Composable PagerScope.(Int) -> Unit =
        { page ->
            val step = STEPS[page]
            Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
                content = {
                    Box(
                        modifier = Modifier
                            .size(132.dp)
                            .background(
                                color = if (page == 0) {
                                    BrandNavyDeep
                                } else {
                                    BrandOrange
                                },
                                shape = CircleShape,
                            ),
                        contentAlignment = Alignment.Center,
                        content = {
                            // The first page shows the app logo, the others the step's icon.
                            if (page == 0) {
                                // The image is as large as the circle, 132dp, so it fills the
                                // badge instead of sitting inside it like the 64dp icon below.
                                Image(
                                    painter = painterResource(R.drawable.ic_launcher_foreground),
                                    contentDescription = null,
                                    modifier = Modifier.size(132.dp),
                                )
                            } else {
                                Icon(
                                    imageVector = step.icon,
                                    contentDescription = null,
                                    modifier = Modifier.size(64.dp),
                                    tint = Color.White,
                                )
                            }
                        },
                    )
                    Spacer(modifier = Modifier.height(36.dp))
                    Text(
                        text = step.title,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = step.text,
                        color = Color(0xFFD7DDE3),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                },
            )
        }

    /**
     * The RowScope receiver lets this fill a Material button's content slot; the text colour is
     * fixed white rather than taken from the theme.
     */
    private val onboardingSkipLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Salta",
                color = Color.White,
            )
        }

    /**
     * These are internal read-only views over the private lambdas, so other screens can pass them
     * to the pager without reaching the backing fields.
     */
    internal val pageContent: @Composable PagerScope.(Int) -> Unit
        get() = onboardingPageContent

    internal val skipLabel: @Composable RowScope.() -> Unit
        get() = onboardingSkipLabel
}
