/*
 * Shows a full-screen dialog for recording a sound. Once record permission is granted, it follows
 * the shared CreateSoundViewModel's flows to draw the amplitude histogram, the elapsed time and
 * the state of three action buttons. onViewCreated stores the root view first, because every lazy
 * view lookup reads it, and then asks for permission. When the view model reports a finished
 * recording, a save dialog opens as a child, and saving dismisses this dialog.
 */
package sounds.robin.com.soundsfw3.create

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope

import buttons.applyState

import com.google.android.material.button.MaterialButton
import com.robinvanrodeman.goat.R

import java.io.File

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import sounds.robin.com.soundsfw3.MainActivity

class CreateSoundDialogFragment : DialogFragment() {
    private lateinit var rootView: View

    private val tag: String = "CreateSoundDialogFrag"
    private val fragmentId: Int = 1

    /**
     * Comes from a shared holder keyed to the application context, so it can outlive this
     * fragment's view; onDestroy clears it.
     */
    private val recordingViewModel by lazy {
        CreateSoundViewModel.getInstance(requireContext().applicationContext)
    }

    /**
     * Each lazy lookup runs on first access and is cached; touching one before onViewCreated sets
     * rootView throws UninitializedPropertyAccessException.
     */
    private val btnRecord by lazy {
        rootView.findViewById<View>(R.id.btn_record)
    }

    private val btnActionLeft by lazy {
        rootView.findViewById<MaterialButton>(R.id.btn_action_left)
    }

    private val btnActionMiddle by lazy {
        rootView.findViewById<MaterialButton>(R.id.btn_action_center)
    }

    private val btnActionRight by lazy {
        rootView.findViewById<MaterialButton>(R.id.btn_action_right)
    }

    private val frmProgressContainer by lazy {
        rootView.findViewById<View>(R.id.frm_progress_container)
    }

    private val histogram by lazy {
        rootView.findViewById<SoundProgressView>(R.id.sound_progress)
    }

    private val txtLength by lazy {
        rootView.findViewById<TextView>(R.id.txt_length)
    }

    private val recordPermissions = arrayOf(Manifest.permission.RECORD_AUDIO)
    /**
     * True only when every entry is granted; with the single RECORD_AUDIO entry it reduces to that
     * one check.
     */
    private fun hasRecordPermissions() = recordPermissions.map {
        androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED
    }.all { it }

    private fun startObserving() {
        recordingViewModel.prepareRecordingState()

        // combine emits only after both flows have emitted once, then on any change of either,
        // pairing the latest histogram with the latest state.
        recordingViewModel.histogramFlow.combine(recordingViewModel.recordingFlow) { histogram, state ->
            Pair(histogram, state)
        }.onEach {
            val histo: List<Float> = it.first

            this.histogram.setAmplitudes(SoundProgressView.Progress(histo), it.second)
            // INVISIBLE rather than GONE keeps the container's layout space while there are no
            // amplitudes yet.
            frmProgressContainer.visibility = if (histo.isEmpty()) View.INVISIBLE else View.VISIBLE
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // Progress is in milliseconds; shown as minutes.seconds.hundredths
        recordingViewModel.recordingTimeFlow.onEach { progress ->
            val millis = String.format("%02d", ((progress % 1000) / 10))
            // For 83450 ms: 450 / 10 gives hundredths 45, 83 % 60 gives seconds 23, 83 / 60 gives
            // minutes 01, so the text is "01.23.45".
            val seconds = String.format("%02d", ((progress / 1000) % 60))
            val minutes = String.format("%02d", ((progress / 1000) / 60))

            txtLength.text = minutes + "." + seconds + "." + millis
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // Button flows are collected on the fragment's scope, not the view's, so they stop only
        // when the fragment itself is destroyed.
        recordingViewModel.controls.onEach {
            btnActionLeft.applyState(it)
        }.launchIn(this@CreateSoundDialogFragment.lifecycleScope)

        recordingViewModel.playControls.onEach {
            Log.d(tag, "Middle button is $it")

            btnActionMiddle.applyState(it)
        }.launchIn(this@CreateSoundDialogFragment.lifecycleScope)

        recordingViewModel.saveControls.onEach {
            btnActionRight.applyState(it)
        }.launchIn(this@CreateSoundDialogFragment.lifecycleScope)

        // Reassigned on each startObserving call; only the latest listener is kept.
        recordingViewModel.recordingListener = { file: File ->
            SaveSoundDialogFragment().apply {
                show(this@CreateSoundDialogFragment.childFragmentManager, null)
                saveCallback = {
                    this@CreateSoundDialogFragment.dismiss()
                }
            }
        }
    }

    private fun setupRecordButton() {
        btnRecord.setOnClickListener {
            if (hasRecordPermissions()) {
                Log.d(tag, "Has recording permissions, toggle record")
            } else {
                Log.d(tag, "Has no cording permissions, asking.")
                requestRecordPermission()
            }
        }
    }

    private fun configureWindow() {
        dialog?.window?.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            setStatusBarColor(resources.getColor(R.color.bg_status_bar))
        }
    }

    private fun requestRecordPermission() {
        // Observation starts directly when permission is already held, otherwise from
        // MainActivity's permission callback.
        if (!hasRecordPermissions())
            (requireActivity() as MainActivity).requestPermissionsThen(recordPermissions) { _, _ ->
                startObserving()
            }
        else
            startObserving()
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        rootView = view

        configureWindow()
        requestRecordPermission()
        setupRecordButton()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // setStyle must run before the dialog is created, which is why it is called in onCreate.
        setStyle(STYLE_NORMAL, R.style.Theme_AppCompat_Light_NoActionBar)
    }

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_create_sound, container, false)
    }

    override
    fun onDestroy() {
        super.onDestroy()
        // Drops the shared instance so the next dialog gets a fresh view model instead of this
        // recording's state.
        CreateSoundViewModel.clearInstance()
    }
}
