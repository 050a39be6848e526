/*
 * Runs the app's Compose shell. AppScaffold keeps navigation, playback, ad-gate and shelf state in
 * remembered values, and it changes screens by assigning an AppRoute to one `screen` state. A
 * play, read or playlist request first writes a pending book into those states. If an ad is
 * required, a dialog opens, and its confirm button resumes the same request through
 * continueListening, continueReader or playEpisodeAt; otherwise the request goes on at once.
 * Playback runs in coroutines guarded by an increasing request id, so only the newest request
 * updates the UI. Favourites and history are snapshot lists written back to ShelfStore after each
 * change, with cover URLs filled in from a cache keyed by the source URL's hash.
 */
package unnamed

import android.content.Context
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import coil3.compose.AsyncImage
import com.shnh.chengziqipao.AdManager
import com.shnh.chengziqipao.BookSummary
import com.shnh.chengziqipao.Episode
import com.shnh.chengziqipao.ReaderProgressState
import com.shnh.chengziqipao.WelfareGateConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Root composable that owns the app's state and routes between screens. The local helpers and
 * callbacks below only mutate the remembered states, so each change takes effect on the next
 * recomposition.
 */
@Composable
fun AppScaffold() {
    val repository = remember { CatalogRepository() }
    // The player is created once per composition lifetime and published through activeAudioPlayer
    // at that moment, so code outside this composable reaches the same instance.
    val player = remember { AudioPlayer().also { activeAudioPlayer = it } }
    val adManager: AdManager = remember { RewardedAdManager() }
    val scope = rememberCoroutineScope()
    val shelfStore = remember { ShelfStore() }
    val coverCache = remember { WelfareCoverCache() }
    val notifier = remember { LibraryNotifier() }
    val favorites = remember { mutableStateListOf<BookSummary>() }
    val history = remember { mutableStateListOf<BookSummary>() }
    // shelfStore is remembered and never replaced, so this effect runs once on entry. Clearing
    // before adding keeps the lists from doubling if the effect is relaunched.
    LaunchedEffect(shelfStore) {
        favorites.clear()
        favorites.addAll(loadFavoritesWithCovers(shelfStore, coverCache))
        history.clear()
        history.addAll(loadHistoryWithCovers(shelfStore, coverCache))
    }

    // Read on every recomposition, so visibleTabs and initialTab recompute whenever the config's
    // tab fields change.
    val config: WelfareGateConfig = welfareGateConfig()
    // A tab is visible when its position in tabVisibility is '1' (missing positions count as visible).
    val visibleTabs = remember(config.tabVisibility) {
        // Category is filtered out even when its flag is '1', so it never reaches the bottom bar.
        // For example, tabVisibility "1011" hides only the entry at index 1.
        MainTab.entries
            .filterIndexed { index, _ -> config.tabVisibility.getOrElse(index) { '1' } == '1' }
            .filter { it != MainTab.Category }
    }
    val initialTab = remember(config.mainTabIndex) {
        // An out-of-range mainTabIndex, such as 99 or a negative value, falls back to Vpn.
        MainTab.entries.getOrElse(config.mainTabIndex) { MainTab.Vpn }
    }
    // Remembered without a key, so the tab chosen at first composition stays selected when the
    // config later changes initialTab.
    val selectedTab = remember { mutableStateOf(initialTab) }
    val splashMode = loadSplashState().mode
    val screen = remember {
        // The splash route is used only when the splash is not skipped and the stored mode equals
        // 3; any other mode opens Home directly. The value is fixed at first composition.
        mutableStateOf<AppRoute>(if (isSplashSkipped() || splashMode != 3) HomeRoute else SplashRoute)
    }
    val currentBook = remember { mutableStateOf<BookSummary?>(null) }
    val currentEpisode = remember { mutableStateOf<Episode?>(null) }
    val currentEpisodes = remember { mutableStateOf<List<Episode>>(emptyList()) }
    val isPlaying = remember { mutableStateOf(false) }
    val isBuffering = remember { mutableStateOf(false) }
    val playerError = remember { mutableStateOf<String?>(null) }
    // Each play request increments this counter and remembers the new value. Coroutines compare
    // against it so a slower, older request cannot overwrite a newer one.
    val playRequestId = remember { mutableStateOf(0) }
    val playbackSpeed = remember { mutableStateOf(1.0f) }
    // Incremented by the player listener at STATE_ENDED; each increment relaunches the
    // auto-advance effect keyed on it.
    val trackEndedCount = remember { mutableStateOf(0) }
    val splashState = remember { mutableStateOf(loadSplashState()) }
    // The route most recently left, recorded by the DisposableEffect keyed on screen.value. The
    // recent page's back action returns here.
    val previousScreen = remember { mutableStateOf<AppRoute>(HomeRoute) }
    // Where the reader pages return to when they close. It is set by the callers that open a
    // reader and by openReaderNow.
    val readerReturnScreen = remember { mutableStateOf<AppRoute>(HomeRoute) }
    val libraryManaging = remember { mutableStateOf(false) }
    val bookstoreMenuOpen = remember { mutableStateOf(false) }
    val welfareRefreshToken = remember { mutableStateOf(0) }
    val showAdDialog = remember { mutableStateOf(false) }
    // A blank stored string is turned into null, so parseFlashPackConfig sees either real text or
    // null. If appContext is not yet set, the value is also null.
    val flashPackRaw = remember {
        val context = appContext
        val raw = if (context == null) {
            null
        } else {
            context.getSharedPreferences("welfare_config_cache", Context.MODE_PRIVATE)
                .getString("flash_pack_config", null)
                ?.takeIf { it.isNotBlank() }
        }
        mutableStateOf(raw)
    }
    // Parsed once inside remember and again on the first effect run. Both use the same raw string,
    // because flashPackRaw is never reassigned here.
    val flashPackConfig = remember { mutableStateOf(parseFlashPackConfig(flashPackRaw.value)) }
    LaunchedEffect(Unit) {
        flashPackConfig.value = parseFlashPackConfig(flashPackRaw.value)
    }
    val context = LocalContext.current
    // The key is the set of prefetch URLs, not the config object, so prefetching re-runs only when
    // those URLs change.
    LaunchedEffect(flashPackPrefetchUrls(flashPackConfig.value)) {
        prefetchFlashPack(context, flashPackConfig.value)
    }
    val flashPackStatus = remember { mutableStateOf<DurationMillis?>(null) }
    val flashPackBusy = remember { mutableStateOf(false) }
    val flashPanelOpen = remember { mutableStateOf(false) }
    val selectedFlashNode = remember { mutableStateOf<FlashNode?>(null) }
    val flashNodeLoading = remember { mutableStateOf(false) }
    val showFlashPrompt = remember { mutableStateOf(false) }
    val welfareUnlocked = remember { mutableStateOf(false) }
    val pendingBook = remember { mutableStateOf<BookSummary?>(null) }
    val pendingEpisode = remember { mutableStateOf<Episode?>(null) }
    // The defaults describe a fresh request: open the player after the ad, and require an ad. Each
    // start helper overwrites them before showing the dialog.
    val openPlayerAfterAd = remember { mutableStateOf(true) }
    val requiresAd = remember { mutableStateOf(true) }
    val pendingIsReader = remember { mutableStateOf(false) }
    val detailBusy = remember { mutableStateOf(false) }
    val pendingIsPlaylist = remember { mutableStateOf(false) }
    val pendingEpisodes = remember { mutableStateOf<List<Episode>>(emptyList()) }
    val pendingEpisodeIndex = remember { mutableStateOf(0) }
    val adDialogTick = remember { mutableStateOf(0) }
    val adLoadCount = remember { mutableStateOf(0) }
    // Starting at 0 lets the first non-forced progress save pass the three-second throttle in
    // updatePlaybackProgress.
    val lastProgressSaveAt = remember { mutableStateOf(0L) }

    // Thin wrapper that passes every shared state to startListening. An ad is required unless the
    // caller passes requireAd = false.
    fun listen(book: BookSummary, episode: Episode? = null, requireAd: Boolean = true) {
        startListening(
            pendingBook, pendingEpisode, openPlayerAfterAd, requiresAd, pendingIsReader, showAdDialog, adManager,
            screen, player, scope, playRequestId, currentBook, currentEpisode, currentEpisodes, isPlaying,
            isBuffering, playerError, history, shelfStore, favorites, repository, playbackSpeed, book, episode,
            requireAd
        )
    }

    // Wrapper for startPlaylist. openPlayer decides whether the player route is shown once
    // playback begins.
    fun playlist(book: BookSummary, episodes: List<Episode>, index: Int, openPlayer: Boolean, requireAd: Boolean) {
        startPlaylist(
            pendingBook, pendingEpisodes, pendingEpisodeIndex, openPlayerAfterAd, requiresAd, pendingIsPlaylist,
            showAdDialog, player, scope, screen, playRequestId, currentBook, currentEpisode, currentEpisodes,
            isPlaying, isBuffering, playerError, history, shelfStore, favorites, playbackSpeed, book, episodes,
            index, openPlayer, requireAd
        )
    }

    // Wrapper for openReader, which either opens the ad dialog or goes straight to the reader
    // route.
    fun read(book: BookSummary, episode: Episode?, requireAd: Boolean) {
        openReader(
            pendingBook, pendingEpisode, requiresAd, pendingIsReader, showAdDialog, history, shelfStore, favorites,
            readerReturnScreen, screen, adManager, scope, book, episode, requireAd
        )
    }

    fun toggleFavorite(book: BookSummary) {
        // The index is taken before the toggle runs, so index < 0 means the book was not a
        // favourite and the notifier is told it was added.
        val index = favorites.indexOfFirst { it.id == book.id }
        FavoriteToggleAction(favorites, shelfStore, Analytics(), 1)(book)
        notifier.showFavoriteChanged(index < 0)
    }

    // Each ad confirmation adds one, and each change relaunches this effect. The loop then counts
    // down once a second to zero. For example, a value of 2 becomes 1 after one second, the effect
    // restarts, and then it becomes 0 and stops.
    LaunchedEffect(adDialogTick.value) {
        while (adDialogTick.value > 0) {
            delay(1000L)
            adDialogTick.value = adDialogTick.value - 1
        }
    }
    // Runs once on entry to refresh the welfare gate config that welfareGateConfig() returns.
    LaunchedEffect(Unit) {
        refreshWelfareGateConfig()
    }
    // Keyed on the remembered repository, so the catalogue preload starts once.
    LaunchedEffect(repository) {
        repository.preload()
    }
    // Reloads the splash state only when the app starts on the splash route, so PreAdScreen sees
    // fresh values.
    LaunchedEffect(Unit) {
        adLoadCount.value = adLoadCount.value + 1
        if (screen.value == SplashRoute) {
            splashState.value = loadSplashState()
        }
    }
    // This listener only counts track ends and records error messages; the one further down
    // mirrors play and buffer state. If player.player is null when this runs, no listener is
    // added, because the key does not change.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) {
                    trackEndedCount.value = trackEndedCount.value + 1
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                playerError.value = error.message
            }
        }
        // Removal in onDispose uses the same listener object, so a new composition never leaves
        // two copies attached.
        player.player?.addListener(listener)
        onDispose { player.player?.removeListener(listener) }
    }
    // Snapshot of the current account, refreshed below on every route change.
    val sessionSnapshot = remember { mutableStateOf(AccountStore.instance.current()) }
    LaunchedEffect(screen.value) {
        sessionSnapshot.value = AccountStore.instance.current()
    }
    // onDispose runs when screen.value changes, with `shown` still holding the route being left,
    // and that becomes previousScreen.
    DisposableEffect(screen.value) {
        val shown = screen.value
        onDispose { previousScreen.value = shown }
    }
    // When the scaffold leaves composition, every favourite's cover is written to the cache, keyed
    // by its source URL, so applyWelfareCover can restore it on the next load.
    DisposableEffect(Unit) {
        onDispose { favorites.forEach { cacheWelfareCover(coverCache, it) } }
    }
    // The listener below is created once under Unit, so it reads the route through this updated
    // state rather than a captured stale value.
    val latestScreen = rememberUpdatedState(screen.value)
    DisposableEffect(Unit) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying.value = playing
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Buffering is true only in STATE_BUFFERING; every other state clears it.
                isBuffering.value = playbackState == Player.STATE_BUFFERING
                // On the player route, a finished track also forces isPlaying to false. Elsewhere
                // this is left to onIsPlayingChanged.
                if (playbackState == Player.STATE_ENDED && latestScreen.value == PlayerRoute) {
                    isPlaying.value = false
                }
            }
        }
        player.player?.addListener(listener)
        onDispose { player.player?.removeListener(listener) }
    }
    // Whenever Home is shown again, history is reloaded from the store, so entries the reader or
    // player wrote are visible.
    LaunchedEffect(screen.value) {
        if (screen.value == HomeRoute) {
            val refreshedHistory = loadHistoryWithCovers(shelfStore, coverCache)
            history.clear()
            history.addAll(refreshedHistory)
        }
    }
    // When a track ends, continue with the next episode of the current list.
    LaunchedEffect(trackEndedCount.value) {
        // The count starts at 0, so this guard skips the effect's first launch, when no track has
        // ended yet.
        if (trackEndedCount.value == 0) return@LaunchedEffect
        val book = currentBook.value ?: return@LaunchedEffect
        val episodes = currentEpisodes.value
        // The position in the list comes from isSameEpisode, so an episode with id 0 is found by
        // its source page URL.
        val index = episodes.indexOfFirst { isSameEpisode(it, currentEpisode.value) }
        // With three episodes and the current one at index 1, index 2 is played without switching
        // route. At index 2 nothing follows, so playback stops there.
        if (index >= 0 && index + 1 < episodes.size) {
            playEpisodeAt(
                player, scope, screen, playRequestId, currentBook, currentEpisode, currentEpisodes, isPlaying,
                isBuffering, playerError, history, shelfStore, favorites, playbackSpeed, book, episodes, index + 1,
                false
            )
        }
    }

    Scaffold(
        bottomBar = {
            if (screen.value == HomeRoute && !libraryManaging.value) {
                Column {
                    // The mini player and bottom bar exist only on Home while the library is not
                    // in managing mode.
                    FloatingPlayer(
                        currentBook.value,
                        currentEpisode.value,
                        player,
                        isPlaying.value,
                        onClick = { screen.value = PlayerRoute },
                        onTogglePlay = {
                            val activePlayer = player.player
                            when {
                                // With no underlying player, the current book is requested again
                                // through listen with requireAd = false, so no ad gate appears.
                                activePlayer == null -> currentBook.value?.let { listen(it, currentEpisode.value, false) }
                                activePlayer.isPlaying -> activePlayer.pause()
                                else -> activePlayer.play()
                            }
                        }
                    )
                    // Only tabs in visibleTabs are drawn; selecting one just changes selectedTab.
                    BottomNavigationBar(selectedTab.value, visibleTabs) { selectedTab.value = it }
                }
            }
        },
        containerColor = Color.White
    ) { padding ->
        val route = screen.value
        // Splash, welfare and reader pages draw edge to edge.
        val fullScreen = route == SplashRoute || route == WelfareRoute || route is ReaderRoute ||
            route is WelfareReaderRoute
        // Full-screen routes ignore the scaffold padding and draw under the bottom bar area. The
        // other routes are inset by it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .then(if (!fullScreen) Modifier.padding(padding) else Modifier)
        ) {
            if (screen.value == HomeRoute) {
                // Keyed on Unit inside the Home branch, so it re-runs each time Home enters
                // composition. A selected tab that has become hidden is replaced by the first
                // visible one, or kept as is when none are visible.
                LaunchedEffect(Unit) {
                    if (selectedTab.value !in visibleTabs) {
                        selectedTab.value = visibleTabs.firstOrNull() ?: selectedTab.value
                    }
                }
                // Re-runs when the config URLs change or welfareRefreshToken is bumped by leaving
                // the welfare screen.
                LaunchedEffect(config.urls, welfareRefreshToken.value) {
                    refreshWelfarePages(config)
                }
            }
            // Both effects are keyed on route and tab, so each navigation is tracked and reported
            // once per distinct pair.
            LaunchedEffect(screen.value, selectedTab.value) {
                trackScreenView(screen.value, selectedTab.value)
            }
            LaunchedEffect(screen.value, selectedTab.value) {
                notifier.onScreenChanged(screen.value, selectedTab.value)
            }
            when (val current = screen.value) {
                SplashRoute -> {
                    // Reloads the splash state each time the splash branch enters composition.
                    // PreAdScreen's completion callback moves to Home.
                    LaunchedEffect(Unit) {
                        splashState.value = loadSplashState()
                    }
                    PreAdScreen(splashState.value, adManager, { screen.value = HomeRoute })
                    // A second preload keyed on the route; while this branch is shown its key is
                    // always SplashRoute.
                    LaunchedEffect(screen.value) {
                        repository.preload()
                    }
                }
                HomeRoute -> {
                    when (selectedTab.value) {
                        // The VPN tab gets the parsed flash-pack config and the busy flag. Its
                        // select callback opens the node dialog below.
                        MainTab.Vpn -> VpnScreen(
                            flashPackConfig.value,
                            flashPackBusy.value,
                            flashPackStatus.value,
                            flashPanelOpen.value,
                            { flashPanelOpen.value = it },
                            {
                                // While a connection is running, taps are ignored. Otherwise
                                // loading and the old status are cleared and the primary node is
                                // chosen, which shows the node dialog.
                                if (!flashPackBusy.value) {
                                    flashNodeLoading.value = false
                                    flashPackStatus.value = null
                                    selectedFlashNode.value = flashPackConfig.value.primary.node
                                }
                            }
                        )
                        // Bookstore callbacks: open details, show a listing route built from label
                        // and key, listen with the default ad gate, or open the menu.
                        MainTab.Bookstore -> BookstoreTab(
                            repository,
                            { openBookDetail(screen, it) },
                            { label, key -> screen.value = ListingRoute(label, key) },
                            { listen(it) },
                            { bookstoreMenuOpen.value = true },
                            notifier
                        )
                        // Library callbacks. Opening a book leaves managing mode and caches its
                        // cover first, so the reader and later loads can reuse it.
                        MainTab.Library -> LibraryTab(
                            favorites,
                            history,
                            { book ->
                                libraryManaging.value = false
                                cacheWelfareCover(coverCache, book)
                                // Welfare reading books skip the detail page: the current route is
                                // saved as the return target and the welfare reader opens.
                                if (isWelfareReadingBook(book)) {
                                    readerReturnScreen.value = screen.value
                                    screen.value = WelfareReaderRoute(book)
                                } else {
                                    openBookDetail(screen, book)
                                }
                            },
                            { book ->
                                favorites.removeAll { it.id == book.id }
                                // Removals persist the whole list right away, so the stored shelf
                                // matches the UI.
                                shelfStore.saveFavorites(favorites)
                            },
                            { book ->
                                history.removeAll { it.id == book.id }
                                shelfStore.saveHistory(history)
                            },
                            { libraryManaging.value = it },
                            { screen.value = RecentRoute },
                            notifier
                        )
                        // This branch is reached only if selectedTab holds Category, since
                        // Category is filtered out of the visible tabs.
                        MainTab.Category -> CategoryTab(
                            repository,
                            { screen.value = SearchRoute },
                            { openBookDetail(screen, it) }
                        )
                        // Selecting the welfare tab switches to the full-screen welfare route. The
                        // switch is done from an effect, during composition.
                        MainTab.Welfare -> LaunchedEffect(Unit) {
                            screen.value = WelfareRoute
                        }
                        MainTab.Discover -> DiscoverTab { title, url -> screen.value = WebRoute(title, url) }
                    }
                }
                // The welfare screen shows or hides the flash prompt through its first two
                // callbacks.
                WelfareRoute -> WelfareScreen(
                    adManager,
                    welfareUnlocked.value,
                    { showFlashPrompt.value = true },
                    { showFlashPrompt.value = false },
                    {
                        // Leaving resets the tab to initialTab and bumps the refresh token, which
                        // relaunches refreshWelfarePages when Home composes.
                        selectedTab.value = initialTab
                        welfareRefreshToken.value = welfareRefreshToken.value + 1
                        screen.value = HomeRoute
                    }
                )
                is ListingRoute -> ListingPage(
                    repository,
                    current.label,
                    current.key,
                    { screen.value = HomeRoute },
                    { openBookDetail(screen, it) }
                )
                is BookInfoRoute -> {
                    val book = current.book
                    // onPlay ignores its four arguments and only switches to the player route.
                    // onRead caches the cover and opens the welfare reader.
                    BookInfoPage(
                        book = book,
                        onBack = { screen.value = HomeRoute },
                        onPlay = { _, _, _, _ -> screen.value = PlayerRoute },
                        onRead = {
                            cacheWelfareCover(coverCache, book)
                            readerReturnScreen.value = screen.value
                            screen.value = WelfareReaderRoute(book)
                        }
                    )
                }
                is BookDetailRoute -> {
                    val bookId = current.bookId
                    // Decides which page to show. Audio with a non-blank source URL gets
                    // BookInfoPage, which plays through playlist; other audio gets
                    // AudioDetailPage; everything else gets BookDetailPage.
                    val isAudio = current.type == "audio"
                    val detailBook = current.book
                    val detailSourceUrl = detailBook?.sourceUrl
                    if (isAudio && detailBook != null && !detailSourceUrl.isNullOrBlank()) {
                        // Episodes picked here go through playlist with openPlayer = true, and the
                        // page decides whether an ad is required.
                        BookInfoPage(
                            book = detailBook,
                            onBack = { screen.value = HomeRoute },
                            onPlayEpisode = { episodes, index, requireAd ->
                                playlist(detailBook, episodes, index, true, requireAd)
                            }
                        )
                    } else if (isAudio) {
                        // Favourite status is derived from the list on each recomposition, so
                        // toggling updates the page without extra state.
                        val isFavorite = favorites.any { it.id == bookId }
                        AudioDetailPage(
                            repository,
                            current.bookId,
                            isFavorite,
                            { screen.value = HomeRoute },
                            { toggleFavorite(it) },
                            { book, _ ->
                                if (currentBook.value?.id == book.id) {
                                    detailBusy.value = false
                                    screen.value = PlayerRoute
                                }
                            },
                            { book, episode -> listen(book, episode) }
                        )
                    } else {
                        val isFavorite = favorites.any { it.id == bookId }
                        // The read callback always requires an ad; listening uses listen's
                        // default, which also requires one.
                        BookDetailPage(
                            repository,
                            current.bookId,
                            current.book,
                            isFavorite,
                            { screen.value = HomeRoute },
                            { toggleFavorite(it) },
                            { book, episode -> read(book, episode, true) },
                            { book, episode -> listen(book, episode) },
                            { book, _ ->
                                if (currentBook.value?.id == book.id) {
                                    detailBusy.value = false
                                    screen.value = PlayerRoute
                                }
                            }
                        )
                    }
                }
                // Search returns to Home on back and opens details for a chosen book.
                SearchRoute -> SearchPage(
                    repository,
                    { screen.value = HomeRoute },
                    { openBookDetail(screen, it) }
                )
                PlayerRoute -> {
                    val book = currentBook.value
                    if (book == null) {
                        // Shown when the player route is reached with no current book, for example
                        // straight from BookInfoPage's onPlay.
                        showEmptyState("还没有正在播放的内容")
                    } else {
                        val isFavorite = favorites.any { it.id == book.id }
                        PlayerPage(
                            book,
                            currentEpisode.value,
                            currentEpisodes.value,
                            isPlaying.value,
                            playerError.value,
                            isFavorite,
                            playbackSpeed.value,
                            player,
                            {
                                // Leaving the player forces a progress save with the live
                                // position, bypassing the three-second throttle. A missing player
                                // gives position 0.
                                updatePlaybackProgress(
                                    history, shelfStore, favorites, currentBook, currentEpisode, lastProgressSaveAt,
                                    player.player?.currentPosition ?: 0L, player.durationMs(), true
                                )
                                screen.value = HomeRoute
                            },
                            { openBookDetail(screen, book) },
                            {
                                val activePlayer = player.player
                                when {
                                    // With no player, or after an error, the episode is requested
                                    // again without an ad instead of calling play on a failed
                                    // player.
                                    activePlayer == null || playerError.value != null ->
                                        listen(book, currentEpisode.value, false)
                                    activePlayer.isPlaying -> activePlayer.pause()
                                    else -> activePlayer.play()
                                }
                            },
                            { speed ->
                                playbackSpeed.value = speed
                                // The speed is stored for later play calls and also applied to the
                                // running player when one exists.
                                player.player?.setPlaybackSpeed(speed)
                            },
                            { index -> playlist(book, currentEpisodes.value, index, false, false) },
                            { toggleFavorite(book) },
                            { positionMs, durationMs ->
                                updatePlaybackProgress(
                                    history, shelfStore, favorites, currentBook, currentEpisode, lastProgressSaveAt,
                                    positionMs, durationMs, false
                                )
                            }
                        )
                    }
                }
                is WelfareReaderRoute -> {
                    // While welfare is locked, the reader shows a blank page and raises the flash
                    // prompt. Leaving the route hides the prompt again.
                    if (!welfareUnlocked.value) {
                        LaunchedEffect(Unit) {
                            showFlashPrompt.value = true
                        }
                        DisposableEffect(Unit) {
                            onDispose { showFlashPrompt.value = false }
                        }
                        Box(Modifier.fillMaxSize().background(Color.White))
                    } else {
                        val book = current.book
                        // The welfare reader's shelf button writes the store itself: the favourites
                        // are read back when it closes, so that later saves keep its change.
                        DisposableEffect(Unit) {
                            onDispose {
                                favorites.clear()
                                favorites.addAll(loadFavoritesWithCovers(shelfStore, coverCache))
                            }
                        }
                        WelfareReaderPage(
                            book.sourceUrl ?: "",
                            book.title,
                            book.coverUrl ?: "",
                            { screen.value = readerReturnScreen.value }
                        )
                    }
                }
                // Back returns to the route left before the recent page. Opening an entry goes to
                // the reader directly, with no ad gate.
                RecentRoute -> RecentPage(
                    { screen.value = previousScreen.value },
                    { book, episode, _ ->
                        openReaderNow(history, book, episode, shelfStore, favorites, readerReturnScreen, screen)
                    }
                )
                is ReaderRoute -> {
                    // Same lock handling as the welfare reader: a blank page plus the flash prompt
                    // until welfare is unlocked.
                    if (!welfareUnlocked.value) {
                        LaunchedEffect(Unit) {
                            showFlashPrompt.value = true
                        }
                        DisposableEffect(Unit) {
                            onDispose { showFlashPrompt.value = false }
                        }
                        Box(Modifier.fillMaxSize().background(Color.White))
                    } else {
                        val book = current.book
                        // The reader writes the chapter it shows into the stored history: the history
                        // is read back when it closes, so that later saves keep it.
                        DisposableEffect(Unit) {
                            onDispose {
                                history.clear()
                                history.addAll(loadHistoryWithCovers(shelfStore, coverCache))
                            }
                        }
                        // Puts the book at the top of history only when it is missing. An existing
                        // entry keeps its place and saved progress.
                        LaunchedEffect(book.id) {
                            if (history.none { it.id == book.id }) {
                                addToHistoryTop(history, book)
                                shelfStore.saveHistory(history)
                            }
                        }
                        val isFavorite = favorites.any { it.id == book.id }
                        ReaderPage(
                            repository,
                            book,
                            current.episodeId,
                            { screen.value = readerReturnScreen.value },
                            { active ->
                                if (active) {
                                    // When the reader reports itself active, audio playback is
                                    // paused and the UI state follows at once.
                                    player.player?.pause()
                                    isPlaying.value = false
                                }
                            },
                            isFavorite,
                            { toggleFavorite(it) }
                        )
                    }
                }
                // Discover as its own route, separate from the Home tab, opening web pages the
                // same way.
                DiscoverRoute -> DiscoverTab { title, url -> screen.value = WebRoute(title, url) }
                is WebRoute -> WebPage(current.title, current.url, { screen.value = HomeRoute })
            }

            // Overlays drawn after the route content sit on top of it. The history button appears
            // on both reader routes.
            if (screen.value is ReaderRoute || screen.value is WelfareReaderRoute) {
                ReaderHistoryButton(onClick = { screen.value = RecentRoute })
            }
            // The bookstore menu is composed only on the bookstore tab; bookstoreMenuOpen decides
            // whether it is visible.
            if (screen.value == HomeRoute && selectedTab.value == MainTab.Bookstore) {
                BookstoreMenu(
                    bookstoreMenuOpen.value,
                    { bookstoreMenuOpen.value = false },
                    { screen.value = RecentRoute }
                )
            }
            // The prompt's main action sends the user to the VPN tab on Home; its secondary action
            // only hides it.
            if (showFlashPrompt.value) {
                FlashPopupDialog(
                    state = flashPackConfig.value.primary.node,
                    onClick = {
                        showFlashPrompt.value = false
                        selectedTab.value = MainTab.Vpn
                        screen.value = HomeRoute
                    },
                    onSecondaryClick = { showFlashPrompt.value = false }
                )
            }
            // A non-null selected node shows the connect dialog; clearing it closes the dialog.
            val flashNode = selectedFlashNode.value
            if (flashNode != null) {
                FlashPopupDialog(
                    state = flashNode,
                    disabled = flashPackBusy.value,
                    loading = flashNodeLoading.value,
                    onClick = {
                        flashNodeLoading.value = true
                        flashPackBusy.value = true
                        scope.launch {
                            // Runs in the scaffold's scope, so the connection outlives the dialog.
                            // Busy blocks new node taps on the VPN tab until it ends.
                            flashPackStatus.value = connectFlashNode(context, flashNode)
                            flashPackBusy.value = false
                            flashNodeLoading.value = false
                            // Welfare is unlocked once connectFlashNode returns, whatever status
                            // it gives back.
                            welfareUnlocked.value = true
                            selectedFlashNode.value = null
                            flashPanelOpen.value = false
                        }
                    },
                    onSecondaryClick = {
                        flashNodeLoading.value = false
                        selectedFlashNode.value = null
                    }
                )
            }
            if (showAdDialog.value) {
                // Back press does not close the ad gate. An outside dismiss or the dismiss button
                // clears the dialog and the playlist flag, so a later request is not read as a
                // playlist.
                Dialog(
                    onDismissRequest = { showAdDialog.value = false; pendingIsPlaylist.value = false },
                    properties = DialogProperties(dismissOnBackPress = false)
                ) {
                    AdGateDialogContent(
                        onConfirm = {
                            showAdDialog.value = false
                            adDialogTick.value = adDialogTick.value + 1
                            val book = pendingBook.value
                            when {
                                pendingIsPlaylist.value && book != null -> {
                                    // The playlist flag is cleared before the ad. The episode
                                    // plays only in the ad's reward callback, which also clears
                                    // requiresAd.
                                    pendingIsPlaylist.value = false
                                    adManager.showRewardedAd("REWARDED_LISTEN") {
                                        requiresAd.value = false
                                        playEpisodeAt(
                                            player, scope, screen, playRequestId, currentBook, currentEpisode,
                                            currentEpisodes, isPlaying, isBuffering, playerError, history,
                                            shelfStore, favorites, playbackSpeed, book, pendingEpisodes.value,
                                            pendingEpisodeIndex.value, openPlayerAfterAd.value
                                        )
                                    }
                                }
                                // continueReader still sees requiresAd as true here, so it shows
                                // the reader ad before opening the reader.
                                pendingIsReader.value -> continueReader(
                                    pendingBook, pendingEpisode, requiresAd, history, shelfStore, favorites,
                                    readerReturnScreen, screen, adManager, scope
                                )
                                else -> continueListening(
                                    adManager, pendingBook, pendingEpisode, openPlayerAfterAd, requiresAd, screen,
                                    player, scope, playRequestId, currentBook, currentEpisode, currentEpisodes,
                                    isPlaying, isBuffering, playerError, history, shelfStore, favorites, repository,
                                    playbackSpeed
                                )
                            }
                        },
                        onDismiss = { showAdDialog.value = false; pendingIsPlaylist.value = false }
                    )
                }
            }
        }
    }
}

/**
 * Mini player bar for the current book. It draws nothing when no book is set and forwards the tap
 * and play/pause actions to the caller.
 */
@Composable
fun FloatingPlayer(
    book: BookSummary?,
    episode: Episode?,
    player: AudioPlayer,
    isPlaying: Boolean,
    onClick: () -> Unit,
    onTogglePlay: () -> Unit
) {
    // Returning before any state is remembered keeps the animation from running when nothing
    // plays.
    if (book == null) return
    // One full turn every 8000 ms, repeated with linear easing, so the cover spins at a constant
    // speed.
    val rotation = rememberInfiniteTransition(label = "floating-cover").animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(8000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "floating-cover-rotation"
    ).value
    // When paused, the rotation drops to 0, so the cover snaps upright instead of stopping
    // mid-turn.
    val coverRotation = if (isPlaying) rotation else 0f

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .roundedCard(12f)
            .background(Color(0xFFFFF6D8))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        BookCover(
            book = book,
            modifier = Modifier
                .size(44.dp)
                .rotate(coverRotation),
            circular = true
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = episode?.title ?: book.title,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The position is read from the player during composition, so this text changes only
            // when something else recomposes the bar. For example, 65000 ms of 180000 ms shows
            // "1:05 / 3:00".
            Text(
                text = formatDuration(player.player?.currentPosition ?: 0L) + " / " + formatDuration(player.durationMs()),
                fontSize = 12.sp,
                color = Color(0xFF6F6F6F)
            )
        }
        // Shows the pause glyph while playing and the play glyph otherwise.
        IconButton(onClick = { onTogglePlay() }) {
            Text(if (isPlaying) "\u275a\u275a" else "\u25b6")
        }
        IconButton(onClick = {}) {
            Icon(Icons.Default.Close, contentDescription = "关闭")
        }
    }
}

/**
 * Draws a book cover clipped to a circle or a rounded rectangle. A generated title block sits
 * underneath the image.
 */
@Composable
fun BookCover(
    book: BookSummary,
    modifier: Modifier,
    circular: Boolean = false
) {
    val shape = if (circular) CircleShape else RoundedCornerShape(8.dp)
    // Audio books, and any book with a non-blank sourceId, use the audio API base; other books use
    // the reading API base.
    val base = if (book.type == "audio") {
        audioApiBaseUrl()
    } else if (!book.sourceId.isNullOrBlank()) {
        audioApiBaseUrl()
    } else {
        readingApiBaseUrl()
    }
    // A non-blank coverUrl wins. Otherwise an API cover path is built only for ids above 0; for
    // example, id 0 with no cover draws just the title block.
    val coverUrl = book.coverUrl?.takeIf { it.isNotBlank() }
        ?: if (book.id > 0) "$base/api/books/${book.id}/cover" else null
    // The key joins id, source URL, cover URL and title. A change in any of them creates a new
    // AsyncImage instead of reusing the old request.
    val imageKey = listOf(book.id.toString(), book.sourceUrl ?: "", coverUrl ?: "", book.title).joinToString("|")
    Box(modifier = modifier.clip(shape)) {
        // Drawn first, so the title block shows while the image loads or when there is no URL.
        CoverBlock(book.title, Modifier.fillMaxSize(), circular)
        if (coverUrl != null) {
            key(imageKey) {
                AsyncImage(
                    model = coverUrl,
                    contentDescription = book.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
    }
}

/**
 * Pill-shaped 44 dp button with fixed colours, used for primary actions.
 */
@Composable
fun PrimaryAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(44.dp),
        shape = RoundedCornerShape(22.dp),
        contentPadding = PaddingValues(horizontal = 18.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFFE9B91F),
            contentColor = Color(0xFF222222)
        )
    ) { Text(text) }
}

/**
 * Fallback cover: a three-colour gradient with up to the first four characters of the title. For
 * example, a title of six characters shows only its first four.
 */
@Composable
fun CoverBlock(
    title: String,
    modifier: Modifier,
    circular: Boolean
) {
    Box(
        modifier = modifier
            .clip(if (circular) CircleShape else RoundedCornerShape(8.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFFB62323),
                        Color(0xFFE0B044),
                        Color(0xFF2D2F31)
                    )
                )
            )
            .padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = title.take(4),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Draws one navigation item per visible tab, in list order. The selected tab is the one equal to
 * currentTab.
 */
@Composable
fun BottomNavigationBar(
    currentTab: MainTab,
    visibleTabs: List<MainTab>,
    onTabSelected: (MainTab) -> Unit
) {
    val activeColor = Color(0xFFFFB300)
    val inactiveColor = Color(0xFF333333)
    NavigationBar(
        containerColor = Color.White,
        tonalElevation = 0.dp
    ) {
        // If currentTab is not in visibleTabs, no item appears selected.
        visibleTabs.forEach { tab ->
            val selected = tab == currentTab
            NavigationBarItem(
                selected = selected,
                onClick = { onTabSelected(tab) },
                icon = { BottomTabIcon(tab, selected) },
                label = {
                    Text(
                        text = tab.title,
                        fontSize = 11.sp,
                        color = if (selected) activeColor else inactiveColor
                    )
                }
            )
        }
    }
}

/**
 * Tab icon drawn on a canvas: a tinted circle behind the glyph from drawTabGlyph.
 */
@Composable
fun BottomTabIcon(
    tab: MainTab,
    selected: Boolean
) {
    val iconColor = if (selected) Color(0xFFFFB300) else Color(0xFF4A4A4A)
    // The circle is always drawn, and only its alpha changes (0.15 selected, 0 otherwise), so
    // selecting a tab never shifts the layout.
    val bubbleColor = Color(0xFFFFB300).copy(alpha = if (selected) 0.15f else 0f)
    Canvas(Modifier.size(28.dp)) {
        drawCircle(color = bubbleColor, radius = size.minDimension / 2f)
        drawTabGlyph(tab, iconColor)
    }
}

/**
 * Estimate in milliseconds: length / (speed × 4.8) × 1000. Negative lengths count as 0 and speeds
 * below 0.1 are raised to 0.1. For example, 480 characters at speed 1.0 give 100000 ms, and at
 * speed 2.0 give 50000 ms.
 */
fun estimateDurationMs(speed: Float, textLength: Int): Long {
    val duration = ((if (textLength < 0) 0 else textLength) / ((if (speed < 0.1f) 0.1f else speed) * 4.8f) * 1000.0f).toLong()
    if (duration < 0L) return 0L
    return duration
}

/**
 * Loads stored favourites and fills blank covers from the welfare cover cache. The store is
 * written back only when that changed at least one entry.
 */
fun loadFavoritesWithCovers(
    bookshelf: ShelfStore,
    keyValueStore: WelfareCoverCache
): ArrayList<BookSummary> {
    val stored = bookshelf.load("library_favorites_v1")
    val cachedFavorites = stored.mapTo(ArrayList(stored.size)) { book ->
        applyWelfareCover(keyValueStore, book)
    }
    // The comparison is between the mapped list and the loaded list, so an unchanged load costs no
    // write.
    if (cachedFavorites != stored) {
        bookshelf.saveFavorites(cachedFavorites)
    }
    return cachedFavorites
}

/**
 * Sends any book to its detail route. A blank or null type becomes "reading", and the copied book
 * carries the normalised type for AppScaffold's branch choice.
 */
fun openBookDetail(screen: MutableState<AppRoute>, book: BookSummary) {
    val type = book.type?.takeIf { it.isNotBlank() } ?: "reading"
    // Streamable audio is forced to type "audio". Other books keep their normalised type.
    val route = if (type == "audio" && isStreamableAudio(book)) {
        BookDetailRoute(book.id, true, "audio", book.copy(type = "audio"))
    } else {
        println("打开的书籍ID:" + book.id)
        BookDetailRoute(book.id, true, type, book.copy(type = type))
    }
    screen.value = route
}

/**
 * Records a reader request as pending with the reader flag set. The ad dialog takes over when an
 * ad is required; otherwise it goes straight to continueReader.
 */
fun openReader(
    pendingBook: MutableState<BookSummary?>,
    pendingEpisode: MutableState<Episode?>,
    requiresAd: MutableState<Boolean>,
    pendingIsReader: MutableState<Boolean>,
    showAdDialog: MutableState<Boolean>,
    history: SnapshotStateList<BookSummary>,
    bookshelf: ShelfStore,
    favorites: SnapshotStateList<BookSummary>,
    readerReturnScreen: MutableState<AppRoute>,
    screen: MutableState<AppRoute>,
    adManager: AdManager,
    scope: CoroutineScope,
    book: BookSummary,
    episode: Episode?,
    requireAd: Boolean
) {
    pendingBook.value = book
    pendingEpisode.value = episode
    requiresAd.value = requireAd
    // The reader flag makes the ad dialog's confirm branch pick continueReader over
    // continueListening.
    pendingIsReader.value = true
    if (requiresAd.value) {
        showAdDialog.value = true
        return
    }
    continueReader(
        pendingBook, pendingEpisode, requiresAd, history, bookshelf, favorites, readerReturnScreen, screen,
        adManager, scope
    )
}

/**
 * Records a listening request as pending and clears the reader flag. It shows the ad dialog or
 * plays at once through continueListening.
 */
fun startListening(
    pendingBook: MutableState<BookSummary?>,
    pendingEpisode: MutableState<Episode?>,
    openPlayerAfterAd: MutableState<Boolean>,
    requiresAd: MutableState<Boolean>,
    pendingIsReader: MutableState<Boolean>,
    showAdDialog: MutableState<Boolean>,
    adManager: AdManager,
    screen: MutableState<AppRoute>,
    player: AudioPlayer,
    scope: CoroutineScope,
    playRequestId: MutableState<Int>,
    currentBook: MutableState<BookSummary?>,
    currentEpisode: MutableState<Episode?>,
    currentEpisodes: MutableState<List<Episode>>,
    isPlaying: MutableState<Boolean>,
    isBuffering: MutableState<Boolean>,
    playerError: MutableState<String?>,
    history: SnapshotStateList<BookSummary>,
    bookshelf: ShelfStore,
    favorites: SnapshotStateList<BookSummary>,
    repository: CatalogRepository,
    playbackSpeed: MutableState<Float>,
    book: BookSummary,
    episode: Episode? = null,
    requireAd: Boolean = true
) {
    pendingBook.value = book
    pendingEpisode.value = episode
    // A single-book request always opens the player route once playback starts.
    openPlayerAfterAd.value = true
    requiresAd.value = requireAd
    pendingIsReader.value = false
    if (requireAd) {
        showAdDialog.value = true
        return
    }
    continueListening(
        adManager, pendingBook, pendingEpisode, openPlayerAfterAd, requiresAd, screen, player, scope, playRequestId,
        currentBook, currentEpisode, currentEpisodes, isPlaying, isBuffering, playerError, history, bookshelf,
        favorites, repository, playbackSpeed
    )
}

/**
 * Playlist request. Pending states are filled only when an ad is needed, since playEpisodeAt
 * receives everything directly otherwise.
 */
fun startPlaylist(
    pendingBook: MutableState<BookSummary?>,
    pendingEpisodes: MutableState<List<Episode>>,
    pendingEpisodeIndex: MutableState<Int>,
    openPlayerAfterAd: MutableState<Boolean>,
    requiresAd: MutableState<Boolean>,
    pendingIsPlaylist: MutableState<Boolean>,
    showAdDialog: MutableState<Boolean>,
    player: AudioPlayer,
    scope: CoroutineScope,
    screen: MutableState<AppRoute>,
    playRequestId: MutableState<Int>,
    currentBook: MutableState<BookSummary?>,
    currentEpisode: MutableState<Episode?>,
    currentEpisodes: MutableState<List<Episode>>,
    isPlaying: MutableState<Boolean>,
    isBuffering: MutableState<Boolean>,
    playerError: MutableState<String?>,
    history: SnapshotStateList<BookSummary>,
    bookshelf: ShelfStore,
    favorites: SnapshotStateList<BookSummary>,
    playbackSpeed: MutableState<Float>,
    book: BookSummary,
    episodes: List<Episode>,
    index: Int,
    openPlayer: Boolean,
    requireAd: Boolean
) {
    // pendingIsPlaylist is what makes the ad dialog resume through playEpisodeAt with the stored
    // list and index.
    if (requireAd) {
        pendingBook.value = book
        pendingEpisodes.value = episodes
        pendingEpisodeIndex.value = index
        openPlayerAfterAd.value = openPlayer
        requiresAd.value = true
        pendingIsPlaylist.value = true
        showAdDialog.value = true
        return
    }
    playEpisodeAt(
        player, scope, screen, playRequestId, currentBook, currentEpisode, currentEpisodes, isPlaying, isBuffering,
        playerError, history, bookshelf, favorites, playbackSpeed, book, episodes, index, openPlayer
    )
}

/**
 * Returns the book with a cached cover when its own cover is blank and it has a source URL.
 * Otherwise the book is returned unchanged.
 */
fun applyWelfareCover(
    keyValueStore: WelfareCoverCache,
    book: BookSummary
): BookSummary {
    val coverUrl = book.coverUrl
    if (coverUrl == null || coverUrl.isBlank()) {
        val sourceUrl = book.sourceUrl?.takeIf { it.isNotBlank() }
        if (sourceUrl != null) {
            // Same key format as cacheWelfareCover: the prefix plus the source URL's hashCode, so
            // both sides must keep it in step.
            val cached = keyValueStore.get("welfare_cover_${sourceUrl.hashCode()}")?.takeIf { it.isNotBlank() }
            if (cached != null) {
                return book.copy(coverUrl = cached)
            }
        }
    }
    return book
}

/**
 * Compares ids when both are positive. Otherwise it falls back to a non-blank, equal source page
 * URL. For example, ids 0 and 5 with the same page URL match, while ids 3 and 5 never do.
 */
fun isSameEpisode(local: Episode?, remote: Episode?): Boolean {
    if (local == null || remote == null) return false
    return when {
        local.id > 0 && remote.id > 0 -> local.id == remote.id
        !local.sourcePageUrl.isNullOrBlank() && local.sourcePageUrl == remote.sourcePageUrl -> true
        else -> false
    }
}

// Progress is written at most every 3 seconds unless forceSave is set.
fun updatePlaybackProgress(
    history: SnapshotStateList<BookSummary>,
    bookshelf: ShelfStore,
    favoriteBooks: SnapshotStateList<BookSummary>,
    currentBook: MutableState<BookSummary?>,
    currentEpisode: MutableState<Episode?>,
    lastSaveAtMs: MutableState<Long>,
    positionMs: Long,
    durationMs: Long,
    forceSave: Boolean
) {
    val book = currentBook.value ?: return
    val episode = currentEpisode.value ?: return
    val now = System.currentTimeMillis()
    // Example: last save at 10000, now 12500. The 2500 ms gap is under 3000, so nothing is saved
    // unless forced.
    if (!forceSave && now - lastSaveAtMs.value < 3_000L) return
    // The timestamp is updated before saving, so a failing save still throttles the next calls.
    lastSaveAtMs.value = now

    // The updated entry moves to the top of history and the whole history is persisted.
    val updatedBook = buildUpdatedSummary(favoriteBooks, book, episode, positionMs, durationMs)
    addToHistoryTop(history, updatedBook)
    bookshelf.saveHistory(history)

    // A favourite copy gets only the progress fields, so its other data, such as the favourited
    // time, stays as it was.
    val libIndex = favoriteBooks.indexOfFirst { it.id == book.id }
    if (libIndex >= 0) {
        val prev = favoriteBooks[libIndex]
        favoriteBooks[libIndex] = prev.copy(
            lastEpisodeTitle = updatedBook.lastEpisodeTitle,
            lastListenedAtMillis = updatedBook.lastListenedAtMillis,
            lastEpisodeId = updatedBook.lastEpisodeId,
            lastEpisodeSourcePageUrl = updatedBook.lastEpisodeSourcePageUrl,
            lastPlaybackPositionMs = updatedBook.lastPlaybackPositionMs,
            lastPlaybackDurationMs = updatedBook.lastPlaybackDurationMs
        )
        bookshelf.saveFavorites(favoriteBooks)
    }
}

/**
 * Calls onDone at most once per ProgressState: the first call sets done and later calls return at
 * once. The reason and the shown count are only logged.
 */
fun runOnceAdCallback(
    state: ProgressState,
    counter: AdShowCounter,
    onDone: () -> Unit,
    runCallback: Boolean,
    reason: String
) {
    if (state.done) return
    state.done = true
    println("[AdLoop] $reason，已展示 ${counter.count} 支")
    if (runCallback) onDone()
}

/**
 * Shows at most one rewarded ad per counter, then finishes through runOnceAdCallback. The ad's
 * reward callback re-enters this function, where count is now 1, so it completes. The failure
 * callback finishes directly.
 */
fun requestRewardedAd(
    state: ProgressState,
    counter: AdShowCounter,
    adManager: AdManager,
    placement: String,
    scope: CoroutineScope,
    onDone: () -> Unit
) {
    if (state.done) return
    val shown = counter.count
    // After one ad the request completes and onDone runs, provided state is not already done.
    if (shown >= 1) {
        runOnceAdCallback(state, counter, onDone, true, "已拉满 1 支")
        return
    }
    if (shown == 0) {
        // The count is raised before the ad shows, so re-entry from the reward callback takes the
        // branch above.
        counter.count = shown + 1
        adManager.showRewardedAd(
            placement,
            { requestRewardedAd(state, counter, adManager, placement, scope, onDone) },
            { runOnceAdCallback(state, counter, onDone, true, "广告失败") }
        )
        return
    }
    // Reached only when the count is negative. It finishes through a coroutine in the given scope.
    scope.launch {
        runOnceAdCallback(state, counter, onDone, true, "广告失败")
    }
}

/**
 * Prefers an exact title match, then the first title where either string contains the other. Blank
 * or null titles give null. For example, "Part 1" matches "Part 10" if that comes first and no
 * exact "Part 1" exists.
 */
fun findEpisodeByTitle(
    episodes: List<Episode>,
    title: String?
): Episode? {
    if (title.isNullOrBlank()) return null
    return episodes.firstOrNull { it.title == title } ?: episodes.firstOrNull {
        it.title.contains(title) || title.contains(it.title)
    }
}

/**
 * Same as loadFavoritesWithCovers, for the stored history list.
 */
fun loadHistoryWithCovers(
    bookshelf: ShelfStore,
    keyValueStore: WelfareCoverCache
): ArrayList<BookSummary> {
    val stored = bookshelf.load("library_history_v1")
    val cachedHistory = stored.mapTo(ArrayList(stored.size)) { book ->
        applyWelfareCover(keyValueStore, book)
    }
    if (cachedHistory != stored) {
        bookshelf.saveHistory(cachedHistory)
    }
    return cachedHistory
}

// Finds the saved position of the given episode in the book itself or its favorites/history entries.
fun findResumePositionMs(
    favoriteBooks: SnapshotStateList<BookSummary>,
    history: SnapshotStateList<BookSummary>,
    book: BookSummary,
    episode: Episode?
): Long {
    // Searched in order: the passed book, then its favourite entry, then its history entry. The
    // first with a positive position wins.
    val candidates = listOfNotNull(
        book,
        favoriteBooks.firstOrNull { it.id == book.id },
        history.firstOrNull { it.id == book.id }
    )
    var match: BookSummary? = null
    for (item in candidates) {
        // A null episode skips every candidate, so the result is 0.
        if (episode == null) continue
        val savedEpisodeId = item.lastEpisodeId
        val episodeUrl = episode.sourcePageUrl
        // The id test also accepts the page URL's hashCode, because buildUpdatedSummary stores
        // that hash as lastEpisodeId for episodes with id 0.
        val matchById = savedEpisodeId != null && (
            (episode.id > 0 && episode.id == savedEpisodeId) ||
                (!episodeUrl.isNullOrBlank() && episodeUrl.hashCode() == savedEpisodeId)
            )
        // Without an id match, an equal non-blank page URL is enough. Failing that, a saved title
        // equal to, containing or contained in the episode title.
        if (!matchById) {
            val savedUrl = item.lastEpisodeSourcePageUrl
            if (savedUrl.isNullOrBlank() || savedUrl != episodeUrl) {
                val savedTitle = item.lastEpisodeTitle
                if (savedTitle.isNullOrBlank() ||
                    (episode.title != savedTitle &&
                        !episode.title.contains(savedTitle) &&
                        !savedTitle.contains(episode.title))
                ) {
                    continue
                }
            }
        }
        // A matching entry with position 0 or none is skipped, and the search continues with the
        // next candidate.
        if ((item.lastPlaybackPositionMs ?: 0L) > 0L) {
            match = item
            break
        }
    }
    val position = match?.lastPlaybackPositionMs
    // Example: the book has no position, but its history entry has lastEpisodeId 12 and position
    // 45000, and the episode has id 12; the result is 45000.
    return if (position != null && position >= 0L) position else 0L
}

/**
 * First non-null last-episode title from the book itself, then its favourite entry, then its
 * history entry.
 */
fun findLastEpisodeTitle(
    favoriteBooks: SnapshotStateList<BookSummary>,
    history: SnapshotStateList<BookSummary>,
    book: BookSummary
): String? {
    return book.lastEpisodeTitle
        ?: favoriteBooks.firstOrNull { it.id == book.id }?.lastEpisodeTitle
        ?: history.firstOrNull { it.id == book.id }?.lastEpisodeTitle
}

/**
 * Uses chapterIndex when it is above 0, else bookIndex when it is above 50, else 0. For example,
 * chapterIndex 0 with bookIndex 51 gives 51, and with bookIndex 30 gives 0.
 */
fun resolveProgressIndex(progress: ReaderProgressState?): Int {
    if (progress != null && progress.chapterIndex > 0) {
        return progress.chapterIndex
    }
    if (progress != null && progress.bookIndex > 50) {
        return progress.bookIndex
    }
    return 0
}

/**
 * Removes every entry with the same id and inserts the book first, so history holds one entry per
 * book with the newest at index 0.
 */
fun addToHistoryTop(
    history: MutableList<BookSummary>,
    book: BookSummary
) {
    history.removeAll { it.id == book.id }
    history.add(0, book)
}

/**
 * Builds a history entry stamped with the current time and the episode's progress. It keeps the
 * favourite's favouritedAt when the book is a favourite.
 */
fun buildUpdatedSummary(
    favoriteBooks: List<BookSummary>,
    book: BookSummary,
    episode: Episode?,
    positionMs: Long,
    durationMs: Long
): BookSummary {
    val existing = favoriteBooks.firstOrNull { it.id == book.id }
    // Positive episode ids are stored directly. Otherwise the page URL's hashCode is stored, or
    // null when there is no URL.
    val lastEpisodeId: Int? = if (episode != null) {
        if (episode.id > 0) episode.id else episode.sourcePageUrl?.hashCode()
    } else {
        null
    }
    // A negative position is stored as 0, a non-positive duration as null, and a blank type
    // becomes "audio".
    return book.copy(
        lastEpisodeTitle = episode?.title,
        lastListenedAtMillis = System.currentTimeMillis(),
        favoritedAtMillis = existing?.favoritedAtMillis ?: book.favoritedAtMillis,
        lastEpisodeId = lastEpisodeId,
        lastEpisodeSourcePageUrl = episode?.sourcePageUrl,
        lastPlaybackPositionMs = if (positionMs < 0L) 0L else positionMs,
        lastPlaybackDurationMs = durationMs.takeIf { it > 0L },
        type = book.type?.takeIf { it.isNotBlank() } ?: "audio"
    )
}

/**
 * Minutes are not capped, and negative input counts as 0. For example, 125000 ms gives "2:05", and
 * 3725000 ms gives "62:05".
 */
fun formatDuration(ms: Long): String {
    val seconds = ((if (ms < 0L) 0L else ms) / 1000L).toInt()
    return "${seconds / 60}:" + (seconds % 60).toString().padStart(2, '0')
}

/**
 * Stores the cover under the source URL's hash only when both the source URL and cover URL are
 * non-blank. Otherwise it does nothing.
 */
fun cacheWelfareCover(
    keyValueStore: WelfareCoverCache,
    book: BookSummary
) {
    val sourceUrl = book.sourceUrl?.takeIf { it.isNotBlank() } ?: return
    val coverUrl = book.coverUrl?.takeIf { it.isNotBlank() } ?: return
    keyValueStore.put("welfare_cover_${sourceUrl.hashCode()}", coverUrl)
}

/**
 * Plays one episode from an already loaded list. An index outside the list returns before any
 * state changes.
 */
fun playEpisodeAt(
    player: AudioPlayer,
    scope: CoroutineScope,
    screen: MutableState<AppRoute>,
    playRequestId: MutableState<Int>,
    currentBook: MutableState<BookSummary?>,
    currentEpisode: MutableState<Episode?>,
    currentEpisodes: MutableState<List<Episode>>,
    isPlaying: MutableState<Boolean>,
    isBuffering: MutableState<Boolean>,
    playerError: MutableState<String?>,
    history: SnapshotStateList<BookSummary>,
    bookshelf: ShelfStore,
    favorites: SnapshotStateList<BookSummary>,
    playbackSpeed: MutableState<Float>,
    book: BookSummary,
    episodes: List<Episode>,
    index: Int,
    openPlayer: Boolean
) {
    val episode = episodes.getOrNull(index) ?: return
    // The route switches before playback starts, so the player page shows the buffering state.
    if (openPlayer) {
        screen.value = PlayerRoute
    }
    // The new id is captured locally. The coroutine below drops its work if another request has
    // raised the counter since.
    playRequestId.value = playRequestId.value + 1
    val requestId = playRequestId.value
    stopReaderSpeech()
    player.stop()
    // The current state is set synchronously, so the UI shows the new episode at once. The old
    // error is cleared, and the book is marked as audio.
    currentBook.value = book.copy(type = "audio")
    currentEpisode.value = episode
    currentEpisodes.value = episodes
    isPlaying.value = false
    isBuffering.value = false
    playerError.value = null
    scope.launch {
        // Checked again after player.play returns, so a request that was replaced mid-load neither
        // flips flags nor writes history.
        if (playRequestId.value != requestId) return@launch
        isBuffering.value = true
        val result = runCatching {
            player.play(episode, findResumePositionMs(favorites, history, book, episode), playbackSpeed.value)
        }
        if (playRequestId.value != requestId) return@launch
        isBuffering.value = false
        result.onSuccess {
            isPlaying.value = true
            // On success, history gets the episode with position 0. The real position is saved
            // later through updatePlaybackProgress.
            addToHistoryTop(history, buildUpdatedSummary(favorites, currentBook.value ?: book, episode, 0L, 0L))
            bookshelf.saveHistory(history)
        }.onFailure {
            playerError.value = it.message
        }
    }
}

/**
 * Opens the pending book in the reader, first through a single rewarded ad when requiresAd is set.
 * Does nothing when no book is pending.
 */
fun continueReader(
    pendingBook: MutableState<BookSummary?>,
    pendingEpisode: MutableState<Episode?>,
    requiresAd: MutableState<Boolean>,
    history: SnapshotStateList<BookSummary>,
    bookshelf: ShelfStore,
    favorites: SnapshotStateList<BookSummary>,
    readerReturnScreen: MutableState<AppRoute>,
    screen: MutableState<AppRoute>,
    adManager: AdManager,
    scope: CoroutineScope
) {
    val book = pendingBook.value ?: return
    val episode = pendingEpisode.value
    if (requiresAd.value) {
        // The reward callback clears the ad requirement and opens the reader with the book and
        // episode captured here.
        val onRewarded = {
            requiresAd.value = false
            openReaderNow(history, book, episode, bookshelf, favorites, readerReturnScreen, screen)
        }
        // A new counter and ProgressState per call allow one ad and one callback for this request
        // only.
        val counter = AdShowCounter()
        requestRewardedAd(ProgressState(), counter, adManager, "REWARDED_READER", scope, onRewarded)
        return
    }
    openReaderNow(history, book, episode, bookshelf, favorites, readerReturnScreen, screen)
}

/**
 * Puts the book at the top of history with the episode title and the current time, refreshes a
 * matching favourite's time, and saves both lists before switching route.
 */
fun openReaderNow(
    history: SnapshotStateList<BookSummary>,
    book: BookSummary,
    episode: Episode?,
    bookshelf: ShelfStore,
    favorites: SnapshotStateList<BookSummary>,
    readerReturnScreen: MutableState<AppRoute>,
    screen: MutableState<AppRoute>
) {
    val now = System.currentTimeMillis()
    addToHistoryTop(history, book.copy(lastEpisodeTitle = episode?.title, lastListenedAtMillis = now))
    bookshelf.saveHistory(history)
    val favoriteIndex = favorites.indexOfFirst { it.id == book.id }
    if (favoriteIndex >= 0) {
        favorites[favoriteIndex] = favorites[favoriteIndex].copy(lastListenedAtMillis = now)
        bookshelf.saveFavorites(favorites)
    }
    // The reader returns to a detail route for this book, replacing whatever return screen the
    // caller had set.
    readerReturnScreen.value = BookDetailRoute(book.id, false, book.type, book)
    // A null episode gives a null episodeId, and the reader picks its own starting chapter.
    screen.value = ReaderRoute(book, episode?.id)
}

/**
 * Resumes a pending listening request, showing a rewarded ad first when one is still required.
 */
fun continueListening(
    adManager: AdManager,
    pendingBook: MutableState<BookSummary?>,
    pendingEpisode: MutableState<Episode?>,
    openPlayerAfterAd: MutableState<Boolean>,
    requiresAd: MutableState<Boolean>,
    screen: MutableState<AppRoute>,
    player: AudioPlayer,
    scope: CoroutineScope,
    playRequestId: MutableState<Int>,
    currentBook: MutableState<BookSummary?>,
    currentEpisode: MutableState<Episode?>,
    currentEpisodes: MutableState<List<Episode>>,
    isPlaying: MutableState<Boolean>,
    isBuffering: MutableState<Boolean>,
    playerError: MutableState<String?>,
    history: SnapshotStateList<BookSummary>,
    bookshelf: ShelfStore,
    favorites: SnapshotStateList<BookSummary>,
    repository: CatalogRepository,
    playbackSpeed: MutableState<Float>
) {
    val book = pendingBook.value ?: return
    val episode = pendingEpisode.value
    val openPlayer = openPlayerAfterAd.value
    val needAd = requiresAd.value
    // The route changes before the ad, so the ad is shown over the player page.
    if (openPlayer) {
        screen.value = PlayerRoute
    }
    if (needAd) {
        adManager.showRewardedAd("REWARDED_LISTEN") {
            requiresAd.value = false
            playBook(
                player, book, episode, scope, playRequestId, currentBook, currentEpisode, currentEpisodes, isPlaying,
                isBuffering, playerError, history, bookshelf, favorites, repository, playbackSpeed
            )
        }
        return
    }
    playBook(
        player, book, episode, scope, playRequestId, currentBook, currentEpisode, currentEpisodes, isPlaying,
        isBuffering, playerError, history, bookshelf, favorites, repository, playbackSpeed
    )
}

/**
 * Starts a book without a loaded episode list. It clears the current list, loads episodes in a
 * coroutine and then picks one to play.
 */
fun playBook(
    player: AudioPlayer,
    book: BookSummary,
    episode: Episode?,
    scope: CoroutineScope,
    playRequestId: MutableState<Int>,
    currentBook: MutableState<BookSummary?>,
    currentEpisode: MutableState<Episode?>,
    currentEpisodes: MutableState<List<Episode>>,
    isPlaying: MutableState<Boolean>,
    isBuffering: MutableState<Boolean>,
    playerError: MutableState<String?>,
    history: SnapshotStateList<BookSummary>,
    bookshelf: ShelfStore,
    favorites: SnapshotStateList<BookSummary>,
    repository: CatalogRepository,
    playbackSpeed: MutableState<Float>
) {
    playRequestId.value = playRequestId.value + 1
    val requestId = playRequestId.value
    stopReaderSpeech()
    player.stop()
    currentBook.value = book
    currentEpisode.value = episode
    // Emptied so the auto-advance effect finds no next episode until the new list arrives.
    currentEpisodes.value = emptyList()
    isPlaying.value = false
    isBuffering.value = false
    playerError.value = null
    scope.launch {
        if (playRequestId.value != requestId) return@launch
        isBuffering.value = true
        val loaded = runCatching { repository.loadEpisodes(book) }
        if (playRequestId.value != requestId) return@launch
        // A load failure clears buffering and records the message, with nothing played.
        val episodes = loaded.getOrElse {
            isBuffering.value = false
            playerError.value = it.message
            return@launch
        }
        currentEpisodes.value = episodes
        // Picks the requested episode if present, else the episode whose title matches the saved
        // last title, else the first. An empty list gives null.
        val target = episode?.let { wanted -> episodes.firstOrNull { isSameEpisode(it, wanted) } }
            ?: findEpisodeByTitle(episodes, findLastEpisodeTitle(favorites, history, book))
            ?: episodes.firstOrNull()
        // An empty list ends the request with buffering off and no error set.
        if (target == null) {
            isBuffering.value = false
            return@launch
        }
        currentEpisode.value = target
        val result = runCatching {
            player.play(target, findResumePositionMs(favorites, history, book, target), playbackSpeed.value)
        }
        if (playRequestId.value != requestId) return@launch
        isBuffering.value = false
        result.onSuccess {
            isPlaying.value = true
            addToHistoryTop(history, buildUpdatedSummary(favorites, book, target, 0L, 0L))
            bookshelf.saveHistory(history)
        }.onFailure {
            playerError.value = it.message
        }
    }
}

/**
 * True only for audio books with a non-blank source URL that are not welfare reading books, and
 * that come from the banner or have no sourceId.
 */
fun isStreamableAudio(book: BookSummary): Boolean {
    if (book.type != "audio") return false
    val sourceUrl = book.sourceUrl
    if (sourceUrl.isNullOrBlank() || isWelfareReadingBook(book)) return false
    return book.source == "banner" || book.sourceId.isNullOrBlank()
}

/**
 * True for an audio book with a source URL whose episode has id 0 and a non-blank source page URL.
 */
fun hasPendingEpisodeUrl(book: BookSummary, episode: Episode?): Boolean {
    return book.type == "audio" && !book.sourceUrl.isNullOrBlank() && episode != null && episode.id == 0 &&
        !episode.sourcePageUrl.isNullOrBlank()
}

/**
 * A welfare source counts directly. Otherwise it must be a reading book whose id equals its source
 * URL's hashCode, the same hash used for episode ids and cover keys.
 */
fun isWelfareReadingBook(book: BookSummary): Boolean {
    if (book.source == "welfare") return true
    val sourceUrl = book.sourceUrl
    return !sourceUrl.isNullOrBlank() && book.type == "reading" && book.id == sourceUrl.hashCode()
}
