/*
 * Shows recorded amplitudes as a horizontally scrolling bar histogram, with left and right trim
 * handles and a play handle laid over it, and keeps them in step with a shared view model. The
 * list gets its layout manager and adapter only after the first layout with a nonzero size.
 * setAmplitudes then builds bar items and feeds them to both the list and the timeline. Dragging a
 * handle turns its center x into a fraction of the total bar width and reports trim or seek
 * progress to the store, while progress flowing back from the store moves the play handle. Each
 * list scroll shifts all three handles and the timeline by the same dx, so they stay aligned with
 * the bars.
 */
package sounds.robin.com.soundsfw3.create

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bindable.BindableAdapter
import com.robinvanrodeman.goat.R
import extensions.isAtEnd
import progress.HistogramItem
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class SoundProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    private val tag = SoundProgressView::class.java.simpleName
    /**
     * Both scopes collect the store's flows started in observeViewModel and are cancelled in
     * onDetachedFromWindow.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main)
    private val backgroundScope = CoroutineScope(Dispatchers.Default)

    /**
     * Shared store whose recordIndex and playIndex decide which bars are faded, both here and in
     * setAmplitudes.
     */
    private val store = CreateSoundViewModel.getInstance(context.applicationContext)

    /**
     * Each amplitude is cast to Number in setAmplitudes, so any other element type throws there.
     */
    data class Progress(
        val amplitudes: List<*>,
    )

    private val timeline by lazy { findViewById<SoundProgressTimelineView>(R.id.timeline) }
    private val list by lazy { findViewById<RecyclerView>(R.id.lst_histogram) }
    private val handleLeft by lazy { findViewById<View>(R.id.handle_left) }
    private val handleRight by lazy { findViewById<View>(R.id.handle_right) }
    private val handlePlay by lazy { findViewById<View>(R.id.handle_play) }

    private val lock: ReentrantLock = ReentrantLock()

    /**
     * Extrapolates where the last bar ends from the first visible holder. Example: firstX -30,
     * itemWidth 20, 50 items, first position 10 gives a diff of 40 and a result of -30 + 800 =
     * 770. Returns 0 when no holder is bound.
     */
    private val maxXForRightHandle: Float
        get() {
            val firstViewHolder = list.findViewHolderForAdapterPosition(layoutManager.findFirstVisibleItemPosition())
                ?: return 0F

            val firstX = firstViewHolder.itemView.x
            val positionDiff = adapter.itemCount - firstViewHolder.layoutPosition
            Log.d(tag, "Max right calc positionDiff [$positionDiff]")
            return (firstX + itemWidth * positionDiff)
        }

    /**
     * Extrapolates where bar 0 starts, usually off-screen. Example: firstX -30, position 10 and
     * itemWidth 20 give -30 - 200 = -230.
     */
    private val minXForLeftHandle: Float
        get() {
            val firstViewHolder = list.findViewHolderForAdapterPosition(layoutManager.findFirstVisibleItemPosition())
                ?: return 0F

            val firstX = firstViewHolder.itemView.x
            return (firstX - itemWidth * firstViewHolder.layoutPosition)
        }

    /**
     * Assigned only in positionHandles. Until then both bounds above collapse to firstX.
     */
    private var itemWidth = 0

    private fun observeViewModel() {
        store.isActiveFlow.onEach { hasAmplitude ->
            if (hasAmplitude) {
                showHandles()
            } else {
                hideHandles()
            }
        }.launchIn(mainScope)

        // Collected on the Default dispatcher. Posting to the list moves positionHandles onto the
        // main thread after any pending layout.
        store.recorderState.stateFlow.onEach { recorderState ->
            when (recorderState) {
                RecordingStateMachine.RecordingState.STOPPED -> {
                    list.post {
                        positionHandles()
                    }
                }
                else -> {}
            }
        }.launchIn(backgroundScope)

        store.isActiveStateFlow.onEach { hasSnapshot ->
            handlePlay.visibility = if (hasSnapshot) View.VISIBLE else View.GONE
        }.launchIn(mainScope)

        store.progressFlow.onEach { progress ->
            setPlayProgress(progress)
        }.launchIn(mainScope)
    }

    /**
     * Centers the left handle on the start of all bars and the right handle on their end, then
     * centers the play handle on the left handle. Example: min -230 and a 40-wide handle give x =
     * -250.
     */
    private fun positionHandles() {
        val currentItem = layoutManager.findFirstVisibleItemPosition()
        val firstItem = list.findViewHolderForAdapterPosition(currentItem)?.itemView?.measuredWidth ?: 0

        itemWidth = firstItem

        handleLeft.x = minXForLeftHandle - (handleLeft.measuredWidth / 2)
        handleRight.x = maxXForRightHandle - (handleRight.measuredWidth / 2)
        handlePlay.x = (handleLeft.x + (handleLeft.measuredWidth / 2)) -
                (handlePlay.measuredWidth / 2)
    }

    /**
     * The boolean tells the store whether the left or the right bound moved. Every bar outside the
     * store's recordIndex..playIndex range is then refaded, and the whole list is redrawn.
     */
    private fun onHandleMoved(handle: View, x: Float) {
        val itemIndex = findItemIndex(handle, x)
        if (itemIndex != null) {
            store.updateIndex(handle == handleLeft, itemIndex)
        }

        adapter.items.forEachIndexed { index, item ->
            (item as HistogramItem).setFaded(index < store.recordIndex || index > store.playIndex)
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Seeks using the play handle's center rather than its left edge.
     */
    private fun reportDragProgress(playHandle: View) {
        val startX = playHandle.x
        val newX = startX + playHandle.measuredWidth / 2F

        val progress = progressForX(newX)
        Log.d(tag, "Drag progress [$progress]")
        store.seekToProgress(progress)
    }

    private fun setupListeners() {
        val smallTimelineGap = resources.getDimensionPixelSize(R.dimen.progress_listitemview_width)

        fun createHandleTouchListener() =
            View.OnTouchListener { view, ev ->
                when (ev.actionMasked) {
                    MotionEvent.ACTION_MOVE -> {
                        val isLeft = view == handleLeft

                        // Offsets the raw screen x by the full handle width, not half.
                        val targetX = ev.rawX - view.measuredWidth

                        // Each handle is clamped so it cannot pass the other handle or leave the
                        // span of the bars.
                        val newX = if (isLeft) {
                            ((targetX).coerceIn(
                                minXForLeftHandle - handleLeft.measuredWidth / 2,
                                handleRight.x - handleRight.measuredWidth / 2
                            ))
                        } else {
                            (targetX).coerceIn(
                                handleLeft.x + handleLeft.measuredWidth / 2,
                                maxXForRightHandle - handleRight.measuredWidth / 2
                            )
                        }

                        view.x = newX

                        if (view == handleLeft) {
                            store.setRewindProgress(progressForX(handleLeft.x + handleLeft.measuredWidth / 2F))
                        } else {
                            store.setEndProgress(progressForX(handleRight.x + handleRight.measuredWidth / 2F))
                        }

                        // Passes the handle's center x so the bar lookup matches what the handle
                        // visually points at.
                        onHandleMoved(view, newX + view.measuredWidth / 2)

                        // Keeps the play handle inside the new trim range and reseeks even if it
                        // did not move.
                        val currentX = handlePlay.x
                        val newPlayX = currentX.coerceIn(
                            handleLeft.x + handleLeft.measuredWidth / 2 - handlePlay.measuredWidth / 2,
                            handleRight.x + handleRight.measuredWidth / 2 - handlePlay.measuredWidth / 2
                        )
                        handlePlay.x = newPlayX
                        reportDragProgress(handlePlay)
                    }
                    // Consuming DOWN is what lets this view receive the following MOVE events; UP,
                    // CANCEL and other actions return false.
                    MotionEvent.ACTION_DOWN -> {

                    }
                    else -> {
                        return@OnTouchListener false
                    }
                }
                return@OnTouchListener true
            }

        handleLeft.setOnTouchListener(createHandleTouchListener())
        handleRight.setOnTouchListener(createHandleTouchListener())
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                Log.d(tag, "scrollstate $newState")
            }

            // A positive dx moves content left, so the handles are moved left by the same amount
            // to stay on their bars.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Scroll handles too
                handleLeft.x -= dx
                handleRight.x -= dx
                handlePlay.x -= dx

                timeline.scrollByOffset(dx, dy)

                // A zero-dx callback while idle at the end nudges the timeline by one item width.
                if (dx == 0 && list.scrollState == RecyclerView.SCROLL_STATE_IDLE && list.isAtEnd) {
                    timeline.scrollByOffset(smallTimelineGap, 0)
                }
            }
        })

        // Same clamp bounds as the play handle adjustment after a trim drag.
        handlePlay.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    val minX = handleLeft.x + handleLeft.measuredWidth / 2 - handlePlay.measuredWidth / 2
                    val maxX = handleRight.x + handleRight.measuredWidth / 2 - handlePlay.measuredWidth / 2

                    val newX = (ev.rawX - handlePlay.measuredWidth).coerceIn(minX, maxX)
                    handlePlay.x = newX

                    reportDragProgress(handlePlay)
                }
                MotionEvent.ACTION_DOWN -> {

                }
                else -> {
                    return@setOnTouchListener false
                }
            }
            true
        }
    }

    private fun showHandles() {
        handleLeft.visibility = View.VISIBLE
        handleRight.visibility = View.VISIBLE
    }

    private fun hideHandles() {
        handleLeft.visibility = View.GONE
        handleRight.visibility = View.GONE
    }

    /**
     * Inverse of progressForX. Example: total 1000, progress 0.25, padding 16, handle 40 and
     * scroll offset 100 give 250 + 16 - 20 - 100 = 146.
     */
    private fun setPlayProgress(progress: Double) {
        Log.d(tag, "Setting play handle progress [$progress]")

        val newX = ((getTotalWidth() * progress) + list.paddingLeft - handlePlay.measuredWidth / 2)
        handlePlay.x = newX.toFloat() - list.computeHorizontalScrollOffset()
    }

    /**
     * Virtual x divided by total width. Example: 300 / 1000 = 0.3.
     */
    private fun progressForX(x: Float): Double {
        val ratioForX = calculateXForVirtualWidth(x)

        return ratioForX / getTotalWidth().toDouble()
    }

    /**
     * Assumes every bar is as wide as the first attached child. Returns 0 when nothing is
     * attached.
     */
    private fun getTotalWidth(): Int {
        return (layoutManager.getChildAt(0)?.measuredWidth ?: 0) * adapter.itemCount
    }

    // Maps an on-screen x to an x within the full width of all items.
    private fun calculateXForVirtualWidth(x: Float): Float {
        // The upper clamp is width - 1 so the lookup still lands inside the last visible pixel.
        val xWithin = x.coerceIn(0f, list.measuredWidth.toFloat()-1)
        Log.d(tag, "calculateXForVirtualWidth [$xWithin] in [${list.x} - ${list.measuredWidth}]")

        // When no child is under the point, the unclamped screen x is returned as is.
        val view = list.findChildViewUnder(
            xWithin,
            list.measuredHeight / 2F
        ) ?: return x

        val itemPosition = layoutManager.getPosition(view)
        val offsetInItem = xWithin - view.x

        // Example: bar width 20, position 12 and offset 5 give 245.
        return view.measuredWidth * itemPosition + offsetInItem
    }

    /**
     * Probes half a bar inward, to the right for the left handle and to the left for the right
     * handle. A bar is picked only when the handle covers less than half of it. Example: a 20-wide
     * bar spans 100–120 and the left handle center is at 112; the probe lands at 122, so the next
     * bar is picked. Returns null, and leaves the store unchanged, if either probe misses.
     */
    private fun findItemIndex(handle: View, x: Float): Int? {
        val foundView = list.findChildViewUnder(x, (list.measuredHeight / 2).toFloat()) ?: return null
        val left = handle == handleLeft

        val modX = if (left) {
            x + (foundView.measuredWidth / 2)
        } else {
            x - (foundView.measuredWidth / 2)
        }

        val adjustedView = list.findChildViewUnder(modX, (list.measuredHeight / 2).toFloat()) ?: return null
        return layoutManager.getPosition(adjustedView)
    }

    /**
     * Runs once: it removes itself at the first layout where the view has a positive width and
     * height, and only then attaches the layout manager, the adapter and the timeline observer.
     */
    private class LayoutReadyListener(
        val view: View,
        val progressView: SoundProgressView
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val width = view.measuredWidth
            val height = view.measuredHeight

            if (width > 0 && height > 0) {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)

                progressView.list.layoutManager = progressView.layoutManager
                progressView.list.adapter = progressView.adapter

                progressView.adapter.registerAdapterDataObserver(TimelineSyncObserver(progressView))
            }
        }
    }

    /**
     * Realigns the timeline with the list's scroll position whenever bars are inserted.
     */
    private class TimelineSyncObserver(val progressView: SoundProgressView) : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)

            progressView.timeline.scrollToOffset(progressView.list.scrollX, progressView.list.scrollY)
        }
    }

    /**
     * Maps HistogramItem to its bar layout and starts with an empty list.
     */
    private val adapter: BindableAdapter = BindableAdapter(
        context,
        mapOf(HistogramItem::class.java to R.layout.view_progress_listitem),
        ArrayList()
    )

    private val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Registered here because the list cannot be wired until the view has a size.
        viewTreeObserver.addOnGlobalLayoutListener(LayoutReadyListener(this, this))

        setupListeners()
        observeViewModel()

        // Without an item animator, bar height and fade changes apply at once instead of being
        // animated.
        list.itemAnimator = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mainScope.cancel()
        backgroundScope.cancel()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        try {
            Paint().also {
                it.color = Color.GREEN
            }
            Paint().also {
                it.color = Color.RED
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Held under the lock so that concurrent calls rebuild and submit items one at a time. A bar's
     * height is the list's inner height times the level. Example: height 120, padding 10 top and
     * 10 bottom, level 0.5 give 50. Bars outside recordIndex..playIndex are faded only when fade
     * is false.
     */
    fun setAmplitudes(progress: Progress, fade: Boolean) {
        lock.withLock {
            val items = progress.amplitudes
                .mapIndexed { index, item ->
                    val level = (item as Number).toFloat()
                    HistogramItem(
                        index,
                        ((list.measuredHeight - list.paddingTop - list.paddingBottom) * level).toInt(),
                        (index < store.recordIndex || index > store.playIndex) && !fade
                    )
                }
            timeline.setHistogramItems(items)
            adapter.submitItems(items)
            // Scrolls to the newest bar after each submit.
            list.scrollToPosition(adapter.itemCount - 1)
        }
    }
}
