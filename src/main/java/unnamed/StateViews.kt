/*
 * Holds fixed category and ranking-tab tables for the catalog screens, plus two full-screen
 * placeholders: one for empty content and one for loading. The placeholders share the same grey
 * text colour.
 */
package unnamed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

val categoryNames = listOf("推荐", "新书", "男频", "女频", "广播剧", "小说", "相声评书", "有声小说", "悬疑惊悚")
/**
 * Maps each display label to its id. It has ten entries, one more than categoryNames, so every
 * name in that list finds an id.
 */
val categoryIdMap = mapOf(
    "推荐" to "recommend", "更新" to "update", "新书" to "new", "男频" to "male", "女频" to "female",
    "广播剧" to "radio", "小说" to "fiction", "相声评书" to "storytelling", "有声小说" to "audiobook", "悬疑惊悚" to "suspense"
)
/**
 * Pairs each label with an id. Every id except history also appears among categoryIdMap values.
 */
val rankingTabs = listOf(
    RankingTab("主编力荐", "recommend"), RankingTab("男生最爱", "male"), RankingTab("女生心选", "female"),
    RankingTab("诡案疑云", "suspense"), RankingTab("相声评书", "storytelling"), RankingTab("历史文化", "history")
)

/**
 * Centres the text in all available space with 24 dp padding.
 */
@Composable
fun showEmptyState(text: String) { Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(text = text, modifier = Modifier.padding(24.dp), color = Color(0xFF777777)) } }
/**
 * Stacks a 30 dp spinner above the text with a 12 dp gap, centred in the full space.
 */
@Composable
fun showLoadingState(text: String) { Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Column(horizontalAlignment = Alignment.CenterHorizontally) { CircularProgressIndicator(modifier = Modifier.size(30.dp), color = Color(0xFFE9B91F)); Spacer(modifier = Modifier.height(12.dp)); Text(text = text, color = Color(0xFF777777)) } } }
