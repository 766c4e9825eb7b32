/*
 * Runs the launcher's icon dance: it picks icons from the current workspace page, eases them from
 * their grid spots into a motion clip's poses, plays the clip each frame, and eases them back or
 * snaps them home. Public calls (start, stop, togglePause, nextClip, forceRestore) change the
 * shared state and session, and a FrameScheduler then drives onFrame. onFrame samples the
 * DanceEngine into reusable PoseBuffers and writes the results into view transforms, measured from
 * per-session anchors. Every exit path ends in restoreViews, so no icon keeps a transform after
 * the session ends.
 */
package com.talrolor.mobiledance.dance

import android.graphics.Rect
import android.util.Log
import com.talrolor.dancecore.engine.DanceEngine
import com.talrolor.dancecore.engine.IconAssignment
import com.talrolor.dancecore.model.MotionClip
import com.talrolor.dancecore.model.PoseBuffer
import com.talrolor.dancecore.tempo.TempoMath
import com.talrolor.mobiledance.home.IconView
import com.talrolor.mobiledance.home.WorkspacePageView
import com.talrolor.mobiledance.launcher.AppKey
import com.talrolor.mobiledance.storage.LauncherSettings

/**
 * Orchestrates the dance feature on the launcher workspace page.
 *
 * Lifecycle: [start] -> GATHERING -> DANCING;  [stop]/[togglePause]/[forceRestore]
 *        [onIconClicked] -> force-restore then launch app.
 * Per-frame work reuses four preallocated [PoseBuffer]s; icons are positioned via a
 * per-session anchor baseline + translation/rotation/scale/alpha (no layout passes).
 * In auto-play mode the controller cycles through every bundled clip in turn — sampling
 * each new clip at the carried-over phase so poses continue without a restart.
 */
class DanceController(
    private val settingsProvider: () -> LauncherSettings,
    private val motionRepo: MotionAssetRepository,
    private val pageProvider: () -> WorkspacePageView?,
    private val stageProvider: () -> Pair<Int, Int>,
    private val launchApp: (AppKey, Rect) -> Unit,
    private val onUiState: (DanceUiState) -> Unit,
    private val onActiveChanged: (Boolean) -> Unit,
    private val onSpeedPersist: (Float) -> Unit,
    private val onToast: (String) -> Unit,
    private val toastStageNotReady: String,
    private val toastMotionUnavailable: String,
    private val toastNotEnoughIcons: (Int) -> String,
    private val onPreviewFrame: ((MotionClip, Float) -> Unit)? = null,
    // 手动切歌后回写新 clip 的 id；自动 advanceToNextClip 轮播不回写。
    private val onMotionPersist: (String) -> Unit = {},
) {
    // Per-run state. clip, engine, bodyViews, ballView and anchors can be replaced by switchClip
    // in mid-dance. The participants, the four pose buffers and the stage and icon sizes stay
    // fixed for the whole session.
    private class Session(
        var clip: MotionClip,
        var engine: DanceEngine,
        val participants: List<IconView>,
        var bodyViews: List<IconView>,
        var ballView: IconView?,
        var anchors: FloatArray, // [x0,y0,x1,y1,...]; baseline icon centers
        val current: PoseBuffer,
        val target: PoseBuffer,
        val fromPose: PoseBuffer,
        val anchorsPose: PoseBuffer,
        val stageW: Float,
        val stageH: Float,
        val iconW: Float,
    )

    // The phase that onFrame and the public calls branch on. Only IDLE means no session is live.
    private var state = DanceState.IDLE
    private var session: Session? = null
    // Seconds into the current clip, scaled by speed and tempo. It resets to 0 on start and to the
    // carried-over overshoot on a clip switch.
    private var clipTime = 0f
    private var speed = 1f
    private var gatherElapsed = 0f
    private var returnElapsed = 0f
    // 0 is a sentinel meaning "no previous frame", so the next computeDt returns 0 instead of a
    // large gap.
    private var lastFrameNanos = 0L
    private var autoPlay = false
    private var playlist: List<String> = emptyList()
    // -1 whenever playlist is empty. Otherwise it is the catalog position of the clip now playing.
    private var playlistIndex = -1
    // Seamless-switch morph: lerp into the new clip over MORPH_SEC instead of snapping.
    private var morphing = false
    private var morphElapsed = 0f

    // Any exception thrown while rendering a frame ends the dance by restoring every icon.
    private val scheduler = FrameScheduler(
        render = ::onFrame,
        onRenderError = { Log.w(TAG, "帧渲染异常，强制复位", it); forceRestore() },
    )

    fun isActive(): Boolean = state != DanceState.IDLE

    // Clip names follow the app language: pass both the Chinese `name` and `nameEn`.
    private fun clipName(clip: MotionClip?): String =
        clip?.let { localizedMotionName(it.name, it.nameEn) } ?: ""

    fun start() {
        // Ignores a repeated start while any session, even a paused or returning one, is live.
        if (state != DanceState.IDLE) return
        val page = pageProvider()
        if (page == null) {
            onToast(toastStageNotReady); return
        }
        val (sw, sh) = stageProvider()
        // A stage size of 0 in either axis means layout hasn't run yet, so there is nothing to
        // dance on.
        if (sw <= 0 || sh <= 0) { onToast(toastStageNotReady); return }

        val settings = settingsProvider()
        autoPlay = settings.autoPlay
        playlist = emptyList()
        playlistIndex = -1
        if (autoPlay) {
            val catalog = motionRepo.catalog()
            if (catalog.isEmpty()) autoPlay = false else {
                playlist = catalog.map { it.id }
                // Playback begins at the saved motion's place in the catalog, or at the first
                // entry if the saved id isn't listed.
                playlistIndex = playlist.indexOf(settings.motionId).let { if (it < 0) 0 else it }
            }
        }
        // In auto-play the playlist entry is used, which may differ from settings.motionId when
        // that id wasn't in the catalog.
        val startId = if (autoPlay) playlist[playlistIndex] else settings.motionId
        val clip = motionRepo.load(startId) ?: run {
            onToast(toastMotionUnavailable); return
        }

        // Orders icons by the second and then the first component of cellOf. An icon with no cell
        // sorts as 0, so it comes first.
        val sorted = page.iconViews().sortedWith(compareBy({ page.cellOf(it.itemId)?.second ?: 0 }, { page.cellOf(it.itemId)?.first ?: 0 }))
        // Five body icons are required, plus one more when the clip uses a ball.
        val need = IconAssignment.MIN_BODY_ICONS + (if (clip.hasBall) 1 else 0)
        if (sorted.size < need) {
            onToast(toastNotEnoughIcons(need)); return
        }

        // Clamps the requested count into [need, available]. With 10 icons on the page and a clip
        // with a ball, an iconCount of 3 gives 6 dancers and an iconCount of 20 gives 10.
        val dancerCount = settings.iconCount.coerceIn(need, sorted.size)
        val participants = sorted.take(dancerCount)

        // The ball is taken from the chosen participants, so it is always one of the dancers and
        // is then removed from the body list.
        val ball = if (clip.hasBall) resolveBall(participants, settings.ballItemId) else null
        val bodyViews = if (ball != null) participants.filter { it !== ball } else participants
        // A single mean image size is passed to the engine for every icon, so mixed icon sizes are
        // danced as if they were equal.
        val iconW = participants.map { it.imageSize().toFloat() }.average().toFloat()
        val stageW = sw.toFloat()
        val stageH = sh.toFloat()
        val engine = DanceEngine(clip, bodyViews.size, hasBallIcon = ball != null,
            stageW = stageW, stageH = stageH,
            stageScale = settings.stageScale, iconWidthPx = iconW)
        // Views are ordered body then ball, matching the engine's icon order. Keep a
        // parallel baseline-anchor list so translations map correctly.
        val orderedViews: List<IconView> =
            if (ball != null) bodyViews + listOf(ball) else bodyViews
        // Two floats per engine icon, filled below in body-then-ball order from each view's
        // current layout position plus its image-center offset.
        val anchors = FloatArray(engine.totalIcons * 2)
        orderedViews.forEachIndexed { i, v ->
            anchors[i * 2] = v.left + v.imageCenterOffsetX()
            anchors[i * 2 + 1] = v.top + v.imageCenterOffsetY()
        }

        val n = engine.totalIcons // total icons (body + ball)
        val current = PoseBuffer(n)
        val target = PoseBuffer(n)
        val fromPose = PoseBuffer(n)
        val anchorsPose = PoseBuffer(n)
        // Both the gather start pose and the home pose begin at the untransformed grid centers, so
        // the gather starts exactly where the icons already sit.
        for (i in 0 until n) {
            fromPose.cx[i] = anchors[i * 2]; fromPose.cy[i] = anchors[i * 2 + 1]
            fromPose.rotationDeg[i] = 0f; fromPose.scale[i] = 1f
            anchorsPose.cx[i] = anchors[i * 2]; anchorsPose.cy[i] = anchors[i * 2 + 1]
            anchorsPose.rotationDeg[i] = 0f; anchorsPose.scale[i] = 1f
        }
        // The gather eases toward the clip's frame at time 0, so dancing continues from the pose
        // the icons arrive in.
        engine.sampleInto(0f, target)

        session = Session(clip, engine, participants, bodyViews, ball, anchors,
            current, target, fromPose, anchorsPose, stageW, stageH, iconW)
        // Clears timers left from any earlier session. The zero lastFrameNanos makes the first
        // frame's dt 0.
        clipTime = 0f; gatherElapsed = 0f; morphing = false; morphElapsed = 0f; lastFrameNanos = 0L
        speed = settings.speed

        state = DanceState.GATHERING
        onActiveChanged(true)
        onUiState(DanceUiState(active = true, motionName = clipName(clip), speed = speed))
        // The preview receives the clip at time 0 before the first scheduled frame.
        onPreviewFrame?.invoke(clip, 0f)
        scheduler.start()
    }

    fun stop() {
        // Does nothing when no session exists, so calling it while idle is harmless.
        val s = session ?: return
        // Second press while already easing back = hard restore
        if (state == DanceState.RETURNING) { forceRestore(); return }
        when (state) {
            DanceState.GATHERING, DanceState.DANCING, DanceState.PAUSED -> {
                // Snapshots the pose on screen as the start of the return ease, so icons leave
                // from wherever they are and do not jump.
                s.fromPose.copyFrom(s.current)
                returnElapsed = 0f
                // As on resume, a paused session's first frame must not see the whole pause as dt.
                if (state == DanceState.PAUSED) lastFrameNanos = 0L
                state = DanceState.RETURNING
                onUiState(DanceUiState(active = true, motionName = clipName(s.clip), speed = speed))
                scheduler.start() // paused state had stopped the scheduler
            }
            else -> {}
        }
    }

    // Only DANCING and PAUSED toggle. Gathering and returning transitions ignore it.
    fun togglePause() {
        when (state) {
            DanceState.DANCING -> {
                state = DanceState.PAUSED
                scheduler.stop()
                onUiState(DanceUiState(active = true, motionName = clipName(session?.clip), speed = speed, paused = true))
            }
            DanceState.PAUSED -> {
                state = DanceState.DANCING
                // Without this reset, the first frame after resuming would see the whole pause as
                // dt. That dt would be clamped to MAX_FRAME_DT, but the icons would still lurch.
                lastFrameNanos = 0L
                onUiState(DanceUiState(active = true, motionName = clipName(session?.clip), speed = speed, paused = false))
                scheduler.start()
            }
            else -> {}
        }
    }

    fun cycleSpeed() {
        val steps = floatArrayOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
        val cur = settingsProvider().speed
        // Takes the first step above the saved speed, or wraps to the slowest. A saved 1.0 gives
        // 1.25, and a saved 2.0 gives 0.5. The 0.001 margin keeps a stored 0.7500001 from matching
        // 0.75 again.
        val next = steps.firstOrNull { it > cur + 0.001f } ?: steps[0]
        speed = next
        // onFrame's syncSpeedFromSettings and the DANCING step both read speed from settings, so
        // the new value takes effect through this persist.
        onSpeedPersist(next)
        onUiState(DanceUiState(active = true, motionName = clipName(session?.clip), speed = next,
            paused = state == DanceState.PAUSED))
    }

    // Hard reset that can be called in any state. It clears the session and all timers, the
    // auto-play playlist and the morph before it touches the views. The callbacks fire only if a
    // dance was actually running.
    fun forceRestore() {
        val s = session
        val wasActive = state != DanceState.IDLE
        session = null
        state = DanceState.IDLE
        scheduler.stop()
        lastFrameNanos = 0L
        clipTime = 0f
        gatherElapsed = 0f; returnElapsed = 0f
        autoPlay = false; playlist = emptyList(); playlistIndex = -1
        morphing = false; morphElapsed = 0f
        // The views are reset from the captured session because the session field is already null
        // at this point.
        if (s != null) restoreViews(s)
        if (wasActive) {
            onActiveChanged(false)
            onUiState(DanceUiState(active = false))
        }
    }

    fun onIconClicked(view: IconView) {
        if (state == DanceState.IDLE) return
        if (settingsProvider().performanceLock) return // performance lock ignores icon taps
        val appKey = view.appKey
        // The bounds are read before forceRestore clears the transforms, so the launch animation
        // starts from where the icon was drawn mid-dance.
        val bounds = view.transformedBoundsInWindow()
        forceRestore()
        if (appKey != null) launchApp(appKey, bounds)
    }

    fun onPageChangeRequested() {
        if (isActive()) forceRestore()
    }

    fun stopForDrawer() {
        if (isActive()) forceRestore()
    }

    // ---- internals ----

    private fun onFrame(frameTimeNanos: Long) {
        // A detached or zero-width icon ends the dance at once, because writing transforms into
        // such views would have no visible result.
        val s = session
        if (s == null || !validateSession(s)) {
            // Views detached or unsized — restore everything
            forceRestore(); return
        }
        // Drive throttle from the Reduce-motion preference (≈30 fps when on).
        scheduler.frameIntervalNanos = if (settingsProvider().reduceMotion) REDUCE_MOTION_INTERVAL_NANOS else 0L
        syncSpeedFromSettings(s)
        // The first frame of each phase run yields 0, so that frame applies the start pose
        // unchanged.
        val dt = computeDt(frameTimeNanos)

        when (state) {
            DanceState.GATHERING -> {
                gatherElapsed += dt
                // The ease runs over GATHER_SEC. After 0.325 s, t = 0.5 maps to 0.5. After 0.1625
                // s, t = 0.25 maps to about 0.156.
                val u = smoothstep(gatherElapsed / GATHER_SEC)
                s.current.lerpInto(s.fromPose, s.target, u)
                applyPose(s, s.current)
                // Resetting the timestamp makes the first dancing frame advance clipTime by 0.
                if (u >= 1f) { state = DanceState.DANCING; lastFrameNanos = 0L }
            }
            DanceState.DANCING -> {
                // Fixed-BPM: scale clip-time advance by the tempo factor; speed
                // multiplies on top. Reads fresh settings each frame so changes
                // mid-dance take effect on the next frame.
                val settings = settingsProvider()
                val tempoFactor = TempoMath.factorFor(
                    settings.fixedBpm.toFloat(),
                    s.clip.referenceBpm,
                )
                // With speed 1.5, a 16 ms frame and a tempo factor of 1, clipTime advances by
                // 0.024 s.
                clipTime += settings.speed * dt * tempoFactor
                // Spin runs on speed-scaled wall dt, independent of the tempo factor.
                s.engine.advanceSpin(settings.speed * dt)
                s.engine.sampleInto(clipTime, s.target)
                // While morphing, the new clip's live pose keeps moving, and the blend from the
                // frozen fromPose slides toward it over MORPH_SEC.
                if (morphing) {
                    morphElapsed += dt
                    val u = smoothstep(morphElapsed / MORPH_SEC)
                    // Lerp the previous pose into the new clip.
                    s.current.lerpInto(s.fromPose, s.target, u)
                    if (u >= 1f) {
                        morphing = false
                        // Copies the final pose exactly, so leftover blend error cannot linger
                        // into normal playback.
                        s.current.copyFrom(s.target)
                    }
                } else {
                    s.current.copyFrom(s.target)
                }
                applyPose(s, s.current)
                onPreviewFrame?.invoke(s.clip, clipTime)
                // Auto-play: at the loop boundary, ease into the next clip carrying
                // over any overshoot past the end so phase stays continuous.
                if (autoPlay && clipTime >= s.clip.durationSec) {
                    // If the clip lasts 8 s and clipTime reaches 8.02, the next clip starts at
                    // 0.02 s.
                    advanceToNextClip(s, clipTime - s.clip.durationSec)
                }
            }
            DanceState.RETURNING -> {
                returnElapsed += dt
                val u = smoothstep(returnElapsed / RETURN_SEC)
                s.current.lerpInto(s.fromPose, s.anchorsPose, u)
                applyPose(s, s.current)
                // finishRestore runs on the frame where the ease reaches the home pose, which has
                // already been applied.
                if (u >= 1f) finishRestore()
            }
            else -> {}
        }
    }

    // The normal end of a RETURNING ease. It clears the session and state, resets the views and
    // notifies the listeners. start resets the playlist fields before any new run.
    private fun finishRestore() {
        val s = session
        session = null
        state = DanceState.IDLE
        scheduler.stop()
        if (s != null) restoreViews(s)
        onActiveChanged(false)
        onUiState(DanceUiState(active = false))
    }

    /** Switch to the next playlist clip, easing over to it and carrying
     *  the loop-boundary [overshoot] into the new clip's time. Walks the rotation,
     *  skipping clips that fail to load. */
    private fun advanceToNextClip(s: Session, overshoot: Float) {
        if (playlist.isEmpty()) return
        val start = playlistIndex
        // At most one full lap. From index 1 in a 4-entry list it tries 2, 3 and 0, then reaches 1
        // and gives up. With a one-entry playlist the first step lands on start, so no switch
        // happens.
        repeat(playlist.size) {
            playlistIndex = (playlistIndex + 1) % playlist.size
            if (playlistIndex == start) return // wrapped fully with nothing new to play
            // A clip that fails to load is skipped and the walk moves to the next index.
            val next = motionRepo.load(playlist[playlistIndex]) ?: return@repeat
            switchClip(s, next, overshoot)
            return
        }
    }

    /** User-requested clip swap mid-dance. Starts at the playlist position AFTER
     *  the current clip and walks the catalog in order, skipping clips that fail
     *  to load. With no playlist yet, the cursor is built by anchoring at the
     *  current clip's position in the catalog. Clip time resets to 0. */
    fun nextClip() {
        val s = session ?: return
        // Swaps are allowed only while dancing, not during gather, pause or return.
        if (state != DanceState.DANCING) return
        if (playlist.isEmpty()) {
            // Build a fresh cursor starting at the current clip so the walk
            // goes through the catalog in order from "where we are".
            val catalog = motionRepo.catalog()
            if (catalog.isEmpty()) return
            playlist = catalog.map { it.id }
            // A clip id missing from the catalog anchors the walk at the first entry.
            playlistIndex = playlist.indexOf(s.clip.id).let { if (it < 0) 0 else it }
        }
        val start = playlistIndex
        repeat(playlist.size) {
            playlistIndex = (playlistIndex + 1) % playlist.size
            if (playlistIndex == start) return // wrapped fully with nothing to play
            val next = motionRepo.load(playlist[playlistIndex]) ?: return@repeat
            // An overshoot of 0 restarts the new clip from its beginning.
            switchClip(s, next, 0f)
            // Persist the manual swap so settings subscribers follow it.
            onMotionPersist(next.id)
            return
        }
    }

    /** Adopt [next] into the live session with a fresh engine, easing the icons
     *  from their current pose into the new clip. */
    private fun switchClip(s: Session, next: MotionClip, overshoot: Float) {
        val settings = settingsProvider()
        val participants = s.participants
        // The ball is re-chosen for each clip. A clip without a ball puts that icon back among the
        // body dancers, and the engine is rebuilt for the new count.
        val ball = if (next.hasBall) resolveBall(participants, settings.ballItemId) else null
        val bodyViews = if (ball != null) participants.filter { it !== ball } else participants
        val orderedViews = if (ball != null) bodyViews + listOf(ball) else bodyViews
        val engine = DanceEngine(next, bodyViews.size, hasBallIcon = ball != null,
            stageW = s.stageW, stageH = s.stageH,
            stageScale = settings.stageScale, iconWidthPx = s.iconW)
        // Anchors are rebuilt from the views' layout positions because the body/ball order can
        // change between clips.
        val anchors = FloatArray(orderedViews.size * 2)
        orderedViews.forEachIndexed { i, v ->
            anchors[i * 2] = v.left + v.imageCenterOffsetX()
            anchors[i * 2 + 1] = v.top + v.imageCenterOffsetY()
        }

        // Morph from the current pose.
        s.fromPose.copyFrom(s.current)
        s.clip = next
        s.engine = engine
        s.bodyViews = bodyViews
        s.ballView = ball
        s.anchors = anchors
        // Only the first orderedViews.size entries are rewritten. These are the same slots that
        // applyPose reads.
        for (i in orderedViews.indices) {
            s.anchorsPose.cx[i] = anchors[i * 2]
            s.anchorsPose.cy[i] = anchors[i * 2 + 1]
            s.anchorsPose.rotationDeg[i] = 0f
            s.anchorsPose.scale[i] = 1f
        }
        // Body icons never stay interaction-blocked after a switch.
        bodyViews.forEach { it.interactionBlocked = false }

        // onFrame's DANCING branch uses this flag to blend fromPose into the new clip over
        // MORPH_SEC.
        morphing = true
        morphElapsed = 0f
        // A negative overshoot is clamped so the new clip never starts before its beginning.
        clipTime = overshoot.coerceAtLeast(0f)
        engine.sampleInto(clipTime, s.target)
        onUiState(DanceUiState(active = true, motionName = clipName(next), speed = speed))
        onPreviewFrame?.invoke(next, clipTime)
    }

    private fun syncSpeedFromSettings(s: Session) {
        val settings = settingsProvider()
        // Speed changes made elsewhere, such as by cycleSpeed, are picked up here. Only a real
        // change triggers a UI update.
        if (kotlin.math.abs(settings.speed - speed) > 0.001f) {
            speed = settings.speed
            onUiState(DanceUiState(active = true, motionName = clipName(s.clip), speed = speed,
                paused = state == DanceState.PAUSED))
        }
    }

    private fun computeDt(frameTimeNanos: Long): Float {
        // The first call after a reset only records the timestamp.
        if (lastFrameNanos == 0L) { lastFrameNanos = frameTimeNanos; return 0f }
        // Converts nanoseconds to seconds and clamps the result. A 16.7 ms gap gives 0.0167, and a
        // 500 ms stall gives 0.1, so a hitch cannot jump the dance forward.
        val dt = ((frameTimeNanos - lastFrameNanos) / 1_000_000_000f).coerceIn(0f, MAX_FRAME_DT)
        lastFrameNanos = frameTimeNanos
        return dt
    }

    private fun validateSession(s: Session): Boolean {
        // width <= 0 catches views that are still attached but not laid out.
        for (v in s.bodyViews) if (v.parent == null || v.width <= 0) return false
        val b = s.ballView
        if (b != null && (b.parent == null || b.width <= 0)) return false
        return true
    }

    private fun applyPose(s: Session, buf: PoseBuffer) {
        for (i in s.bodyViews.indices) applyViewPose(s.bodyViews[i], buf, i, s.anchors)
        val b = s.ballView
        if (b != null) {
            val idx = s.bodyViews.size
            applyViewPose(b, buf, idx, s.anchors)
            // A ball faded below LOW_ALPHA stops taking touches, so an almost invisible icon can't
            // be tapped.
            b.interactionBlocked = buf.alpha[idx] < LOW_ALPHA
        }
    }

    private fun applyViewPose(v: IconView, buf: PoseBuffer, i: Int, anchors: FloatArray) {
        // The pivot sits at the image center, so rotation and scale turn the icon about its
        // picture rather than its label area.
        v.pivotX = v.imageCenterOffsetX()
        v.pivotY = v.imageCenterOffsetY()
        // The pose gives absolute centers, and the translation is the offset from the baseline. A
        // pose cx of 300 with an anchor of 250 gives translationX = 50.
        v.translationX = buf.cx[i] - anchors[i * 2]
        v.translationY = buf.cy[i] - anchors[i * 2 + 1]
        v.rotation = buf.rotationDeg[i]
        v.scaleX = buf.scale[i]
        v.scaleY = buf.scale[i]
        v.alpha = buf.alpha[i]
    }

    private fun restoreViews(s: Session) {
        for (v in s.bodyViews) restoreView(v)
        s.ballView?.let { restoreView(it) }
    }

    // Returns the view to its untransformed default, with a centered pivot and no elevation, and
    // unblocks input.
    private fun restoreView(v: IconView) {
        v.translationX = 0f; v.translationY = 0f
        v.rotation = 0f
        v.scaleX = 1f; v.scaleY = 1f
        v.alpha = 1f
        v.translationZ = 0f
        v.pivotX = v.width * 0.5f; v.pivotY = v.height * 0.5f
        v.interactionBlocked = false
    }

    private fun resolveBall(participants: List<IconView>, ballItemId: String?): IconView? {
        if (ballItemId != null) {
            // A saved ball id is used only if that icon is among this run's participants.
            participants.firstOrNull { it.itemId == ballItemId }?.let { return it }
        }
        // Otherwise the last participant becomes the ball, which in the sorted order is the last
        // chosen grid cell.
        return participants.lastOrNull()
    }

    // Cubic ease, 3x² − 2x³, with the input clamped to [0, 1]. Its slope is zero at both ends, so
    // the moves start and stop smoothly.
    private fun smoothstep(t: Float): Float {
        val x = t.coerceIn(0f, 1f)
        return x * x * (3f - 2f * x)
    }

    private companion object {
        const val TAG = "DanceController"
        /**
         * Durations in seconds for the gather, return and clip-switch eases.
         */
        const val GATHER_SEC = 0.65f
        const val RETURN_SEC = 0.45f
        const val MORPH_SEC = 0.6f
        const val LOW_ALPHA = 0.3f
        /**
         * The largest dt, in seconds, that a single frame may apply.
         */
        const val MAX_FRAME_DT = 0.1f
        const val REDUCE_MOTION_INTERVAL_NANOS = 33_000_000L
    }
}
