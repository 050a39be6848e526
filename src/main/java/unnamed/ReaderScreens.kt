package unnamed

import androidx.compose.runtime.Composable
import com.shnh.chengziqipao.BookSummary

// STUB (issue 7): signatures as AppScaffold calls them; bodies to be written.

@Composable
fun ReaderPage(
    repository: CatalogRepository,
    book: BookSummary,
    episodeId: Int?,
    onBack: () -> Unit,
    onActiveChange: (Boolean) -> Unit,
    isFavorite: Boolean,
    onToggleFavorite: (BookSummary) -> Unit
) = showEmptyState("ReaderPage")

@Composable
fun WelfareReaderPage(sourceUrl: String, title: String, coverUrl: String, onBack: () -> Unit) =
    showEmptyState("WelfareReaderPage")

@Composable
fun ReaderHistoryButton(onClick: () -> Unit) {}

/** Stops the reader's speech, if any is running. */
fun stopReaderSpeech() {}
