/*
 * Shows a two-column grid with a custom-sounds section (header, an "add" tile, user sounds)
 * followed by a built-in section, all rebuilt from SoundRepository and submitted to a
 * BindableAdapter. Tapping a sound plays it through SoundPlayer and runs one shared 0..1 animator,
 * timed to the sound's duration, that pushes progress into the tapped item view. selectedSound and
 * selectedView remember the current target, so a second tap can stop playback in loop mode and the
 * sound can be replayed when the player reports ready. The player and adapter are built in
 * onAttach, before onViewCreated wires the RecyclerView, and the list is rebuilt whenever a child
 * dialog is destroyed. A one-time tap-target tutorial is shown on resume.
 */
package app.grid

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bindable.BindModel
import app.bindable.BindableAdapter
import app.data.SoundRepository
import app.data.TutorialPrefs
import app.files.SoundFileStore
import app.items.DividerItem
import app.items.HeaderItem
import app.items.SoundListItem
import app.model.BuiltInSound
import app.model.Sound
import app.player.SoundPlayer
import util.device.ViewUtils
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.robinvanrodeman.goat.R
import kotlinx.coroutines.Job
import sounds.robin.com.soundsfw3.MainActivity
import sounds.robin.com.soundsfw3.create.CreateSoundDialogFragment
import sounds.robin.com.soundsfw3.views.SoundsListitemView
import kotlin.math.pow
import kotlin.math.sqrt

class SoundsFragment : BaseFragment() {

    // An animator that runs between 0f and 1f. Sound duration is used to calculate how long to take for that
    // animation to complete. The current value is then passed to the list item view.

    companion object

    /**
     * Built in onAttach; being lateinit, any use before attach throws.
     */
    private lateinit var mMediaPlayer: SoundPlayer
    /**
     * The last tapped item view and its sound; playSound resets the old view before replacing
     * both, and resumeSelectedSound replays them.
     */
    private var selectedView: SoundsListitemView? = null
    private var selectedSound: Sound? = null
    private lateinit var grdSounds: RecyclerView
    /**
     * One animator serves every play, so cancelAnimation must strip its listeners before each new
     * start or earlier item views would keep receiving progress.
     */
    private val animator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)

    private val job = Job()

    private lateinit var mAdapter: BindableAdapter

    private val helper: SoundFileStore by lazy {
        SoundFileStore(requireContext())
    }

    override fun onPause() {
        super.onPause()
        // The non-null assertion throws when detached, and the cast throws under any other host
        // activity; both land in the catch, leaving playback running. With a normal host,
        // stopPlayback(false) still keeps sound going in loop mode.
        try {
            val activity = (context as MainActivity?)!!
            if (!activity.isCallPressed()) stopPlayback(false)
        } catch (e: Exception) {
            // Any exception is ignored
        }
    }

    override fun onResume() {
        super.onResume()
        // Posting defers the tutorial until after the current message, giving the grid a chance to
        // lay out the children it targets.
        Handler().post {
            showTutorial()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        grdSounds = view.findViewById<RecyclerView>(R.id.grd_sounds)
        // Each item's spanSize decides its width in the two columns: 2 fills a row, 1 takes half
        // of it.
        val manager = GridLayoutManager(requireContext(), 2).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return mAdapter.getItem(position).spanSize
                }
            }
        }
        grdSounds.layoutManager = manager
        grdSounds.adapter = mAdapter
        updateAdapter()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mMediaPlayer = SoundPlayer.Builder.create(context).build()
        mMediaPlayer.onReady {
            onMediaPlayerReady()
        }

        // Maps each item class to the layout it binds; the list starts empty and is filled by
        // updateAdapter once the view exists.
        mAdapter = BindableAdapter(
            context,
            mapOf(
                DividerItem::class.java to R.layout.sound_divider_listitem_view,
                HeaderItem::class.java to R.layout.sound__header_listitem_view,
                SoundListItem::class.java to R.layout.sound_listitemview
            ),
            mutableListOf()
        )

        // The false flag limits the callback to direct children of childFragmentManager, where the
        // create and edit dialogs are shown.
        registerFragmentCallbacks()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.sounds_fragment, container, false)
    }

    override fun onDestroyView() {
        job.cancel()
        super.onDestroyView()
    }

    private fun onMediaPlayerReady() {
        resumeSelectedSound()
    }

    private fun handlePlayClick(sound: Sound, view: SoundsListitemView) {
        playSound(sound, view)
    }

    private fun handleEditClick(sound: Sound) {
        showSoundEditor(sound)
    }

    private fun playSound(sound: Sound, view: SoundsListitemView) {
        // Toggle rule: in loop mode, tapping the sound that is playing stops it with force.
        // Otherwise, including a tap on a different sound, playback restarts with the tapped one.
        if (isMainActivityPlaying() && (mMediaPlayer.isPlaying && selectedSound != null && selectedSound!!.id == sound.id)) {
            // Main activity is playing and the sound selected is the current sound playing
            stopPlayback(true)
            return
        }

        // Clears the previous item's progress display before switching targets.
        selectedView?.reset()
        selectedView = view
        selectedSound = sound

        // Old listeners must go before startAnimation adds fresh ones for this view.
        cancelAnimation()
        mMediaPlayer.play(sound, null)
        startAnimation(sound, view)
        showLowVolumeWarning()
    }

    private fun showLowVolumeWarning() {
        val audioManager = requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The threshold is a raw stream volume index, not a percentage, so how loud 5 is depends
        // on the device's maximum index.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < 5) {
            Snackbar.make(requireView(), R.string.play_sound_low_volume, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Rebuilds the whole list from the repository instead of patching a row; called after each
     * child fragment is destroyed.
     */
    private fun refreshList() {
        mAdapter.submitItems(buildItems())
    }

    private fun showSoundEditor(sound: Sound) {
        SoundDetailFragment.newInstance(sound).show(
            childFragmentManager,
            null
        )
    }

    private fun showCreateDialog() {
        CreateSoundDialogFragment().show(childFragmentManager, null)
    }

    /**
     * Loop mode comes from the activity's loop setting; false when detached or hosted elsewhere.
     */
    private fun isMainActivityPlaying(): Boolean {
        val activity = activity
        return activity is MainActivity && activity.isLoopChecked()
    }

    private fun stopPlayback(force: Boolean) {
        // force=true bypasses the loop-mode guard, as the second-tap toggle in playSound needs.
        if (isMainActivityPlaying() && !force) return // Do not stop playback if in loop mode

        mMediaPlayer.stop()
        cancelAnimation()
    }

    private fun cancelAnimation() {
        // cancel alone would leave update listeners attached to reach stale views.
        animator.removeAllUpdateListeners()
        animator.removeAllListeners()
        animator.cancel()
    }

    private fun resumeSelectedSound() {
        val activity = activity
        // Replays only in loop mode. The local copies allow smart casts, and without both a sound
        // and a view nothing is replayed.
        if (activity is MainActivity && activity.isLoopChecked()) {
            val selectedSound = selectedSound
            val selectedView = selectedView
            if (selectedSound == null || selectedView == null) return
            playSound(selectedSound, selectedView)
        }
    }

    private class EmptyAnimatorListener : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {}
        override fun onAnimationEnd(animation: Animator) {}
        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationStart(animation: Animator) {}
    }

    /**
     * Order built: header, divider 0, add tile, custom sounds, divider 1, built-in header, divider
     * 2, built-in sounds.
     */
    private fun buildItems(): MutableList<BindModel> {
        val items = mutableListOf<BindModel>()
        items.add(HeaderItem(getString(R.string.grid_header_custom_sounds), {
            showCreateDialog()
            Firebase.analytics.logEvent("create_sound_dialog_from_header", null)
        }, true))
        items.add(DividerItem(0))
        items.add(
            SoundListItem(
                sound = BuiltInSound("Add new sound", 0, 0),
                onClick = {
                    showCreateDialog()
                    Firebase.analytics.logEvent("create_sound_dialog_from_button", null)
                },
                onLongPress = {},
                bgColor = requireContext().resources.getColor(R.color.bg_new_sound_listitem)
            )
        )

        items.addAll(buildCustomSoundItems())

        items.add(DividerItem(1))
        items.add(
            HeaderItem(getString(R.string.grid_header_prebaked_sounds), {}, false)
        )
        items.add(DividerItem(2))

        items.addAll(
            SoundRepository.getInstance(requireContext().applicationContext).builtInSounds.map {
                SoundListItem(
                    sound = it,
                    onClick = { view ->
                        handlePlayClick(it, view)
                    },
                    onLongPress = {
                        handleEditClick(it)
                    },
                    bgColor = requireContext().resources.getColor(R.color.bg_sound_listitem)
                )
            }
        )

        // Return all items combined
        return items
    }

    /**
     * Custom sounds get the same play-on-tap and edit-on-long-press handlers as built-in ones.
     */
    private fun buildCustomSoundItems(): List<SoundListItem> {
        return SoundRepository.getInstance(requireContext().applicationContext).customSounds.map {
            SoundListItem(
                sound = it,
                onClick = { view ->
                    handlePlayClick(it, view)
                },
                onLongPress = {
                    handleEditClick(it)
                },
                bgColor = requireContext().resources.getColor(R.color.bg_sound_listitem)
            )
        }
    }

    private fun updateAdapter() {
        mAdapter.submitItems(buildItems())
    }

    private fun registerFragmentCallbacks() {
        childFragmentManager.registerFragmentLifecycleCallbacks(
            object : FragmentManager.FragmentLifecycleCallbacks() {

                override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                    super.onFragmentDestroyed(fm, f)
                    // Fires for any direct child, such as a dismissed editor or create dialog, so
                    // edits made there reach the grid.
                    refreshList()
                }
            },
            false
        )
    }

    fun startAnimation(sound: Sound, view: SoundsListitemView) {
        // sound.duration is taken as milliseconds. A zero or negative duration becomes 1 ms, so
        // progress jumps straight to 1. For example, 2500 gives a 2.5 s linear sweep that reaches
        // 0.5 at 1.25 s.
        animator.duration = if (sound.duration > 0) sound.duration else 1
        animator.interpolator = LinearInterpolator()
        // The listener captures this view and sound until cancelAnimation removes it.
        animator.addUpdateListener { animation -> view.setProgress(animation.animatedValue as Float, sound) }
        animator.addListener(EmptyAnimatorListener())
        animator.start()
    }

    private class TutorialTargetListener : TapTargetView.Listener() {
        override fun onTargetClick(view: TapTargetView?) {
            super.onTargetClick(view)
        }
    }

    private fun showTutorial() {
        // The posted call may run after detach, when requireActivity would throw.
        if (!isAdded) return

        if (!TutorialPrefs.get(requireActivity()).shouldShow()) return

        // Target the first child of the grid
        val privateSoundsView: View = (0 until grdSounds.childCount)
            .map { grdSounds.getChildAt(it) }
            .take(3)
            .firstOrNull()
            ?: return

        // Diagonal of the target view. For example, 300×200 px gives sqrt(90000+40000) ≈ 360.
        // After ViewUtils.pxToDp it is halved and 3 is added, so the circle's radius is half the
        // diagonal plus a small margin.
        val targetRadius = sqrt(
            privateSoundsView.measuredWidth.toDouble().pow(2.0) +
                    privateSoundsView.measuredHeight.toDouble().pow(2.0)
        ).toInt()

        val target = TapTarget.forView(
            privateSoundsView,
            getString(R.string.tutorial_first_time_body)
        ).textTypeface(
            ResourcesCompat.getFont(requireContext(), R.font.roboto_reg)
        ).outerCircleColor(R.color.primary)
            .transparentTarget(true)
            .tintTarget(true)
            .targetRadius(ViewUtils.pxToDp(targetRadius) / 2 + 3)
            .cancelable(true)
            .drawShadow(true)

        TapTargetView.showFor(
            requireActivity(),
            target,
            TutorialTargetListener()
        )

        // Marked as shown right after display, so the tutorial won't return even if the user
        // cancels it.
        TutorialPrefs.get(requireActivity()).markShown()
    }
}
