package com.shnh.chengziqipao

import androidx.compose.runtime.Composable
import unnamed.AdSlotConfig
import unnamed.showEmptyState

// STUB (issue 9).

@Composable
fun GateDialogContent(
    config: WelfareGateConfig,
    watchCount: Int,
    requiredCount: Int,
    unlocked: Boolean,
    remainingSeconds: Int,
    onWatch: () -> Unit,
    onDismiss: () -> Unit
) = showEmptyState("GateDialogContent")

/** The splash config's background images, in step order. */
fun backgroundImageUrls(config: AdSlotConfig): List<String> = config.imageUrls
