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

import androidx.fragment.app.e_2
import androidx.lifecycle.q_2

import buttons.applyState

import com.google.android.material.button.MaterialButton
import com.robinvanrodeman.goat.R

import java.io.File

import kotlinx.coroutines.flow.B
import kotlinx.coroutines.flow.v
import kotlinx.coroutines.flow.x

import sounds.robin.com.soundsfw3.MainActivity

class CreateSoundDialogFragment : e_2() {
    private lateinit var rootView: View

    private val tag: String = "CreateSoundDialogFrag"
    private val fragmentId: Int = 1

    private val recordingViewModel by lazy {
        CreateSoundViewModel.getInstance(r1().applicationContext)
    }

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
    private fun hasRecordPermissions() = recordPermissions.map {
        androidx.core.content.a_2.a(r1(), it) == PackageManager.PERMISSION_GRANTED
    }.all { it }

    private fun startObserving() {
        recordingViewModel.prepareRecording()

        recordingViewModel.histogramFlow.v(recordingViewModel.recordingFlow) { histogram, state ->
            Pair(histogram, state)
        }.B {
            val histo: List<Int> = it.first

            this.histogram.setAmplitudes(SoundProgressView.Progress(histo), it.second)
            frmProgressContainer.visibility = if (histo.isEmpty()) View.INVISIBLE else View.VISIBLE
        }.x(q_2.a(W()))

        // Progress is in milliseconds; shown as minutes.seconds.hundredths
        recordingViewModel.progressFlow.B { progress ->
            val millis = String.format("%02d", ((progress % 1000) / 10))
            val seconds = String.format("%02d", ((progress / 1000) % 60))
            val minutes = String.format("%02d", ((progress / 1000) / 60))

            txtLength.text = minutes + "." + seconds + "." + millis
        }.x(q_2.a(W()))

        recordingViewModel.controlsFlow.B {
            btnActionLeft.applyState(it)
        }.x(q_2.a(this@CreateSoundDialogFragment))

        recordingViewModel.playButtonFlow.B {
            Log.d(tag, "Middle button is $it")

            btnActionMiddle.applyState(it)
        }.x(q_2.a(this@CreateSoundDialogFragment))

        recordingViewModel.saveButtonFlow.B {
            btnActionRight.applyState(it)
        }.x(q_2.a(this@CreateSoundDialogFragment))

        recordingViewModel.setRecordingListener { file: File ->
            SaveSoundDialogFragment().apply {
                Z1(this@CreateSoundDialogFragment.q(), null)
                setSaveCallback {
                    this@CreateSoundDialogFragment.N1()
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
        P1()?.window?.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            setStatusBarColor(N().getColor(R.color.bg_status_bar))
        }
    }

    private fun requestRecordPermission() {
        if (!hasRecordPermissions())
            (p1() as MainActivity).requestPermissionsThen(recordPermissions) { _, _ ->
                startObserving()
            }
        else
            startObserving()
    }

    override fun O0(view: View, bundle: Bundle?) {
        super.O0(view, bundle)
        rootView = view

        configureWindow()
        requestRecordPermission()
        setupRecordButton()
    }

    override fun p0(bundle: Bundle?) {
        super.p0(bundle)
        X1(STYLE_NORMAL, R.style.Theme_AppCompat_Light_NoActionBar)
    }

    override
    fun t0(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_create_sound, container, false)
    }

    override
    fun u0() {
        super.u0()
        CreateSoundViewModel.clearInstance()
    }
}
