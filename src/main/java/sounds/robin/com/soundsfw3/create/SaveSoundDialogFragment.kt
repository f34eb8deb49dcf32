/*
 * Dialog that asks for a name and saves the current recording under it. onViewCreated wires the
 * listeners, starts with the save button disabled and shows the keyboard. A save, from the button
 * or the keyboard Done action, shows the progress view and passes the recorder's temporary audio
 * file, rewindFraction and endThreshold to SoundRepository in a lifecycle-scoped coroutine. It
 * then dismisses the dialog and calls saveCallback.
 */
package sounds.robin.com.soundsfw3.create

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.robinvanrodeman.goat.R

import app.data.SoundRepository

import util.device.ViewUtils

import kotlinx.coroutines.launch

class SaveSoundDialogFragment : DialogFragment() {
    var saveCallback: (() -> Unit)? = null

    /**
     * These lazy lookups call requireView, so touching them before the view exists throws
     * IllegalStateException; the first access caches the result.
     */
    val inputField by lazy { requireView().findViewById<EditText>(R.id.txt_input) }
    val saveButton by lazy { requireView().findViewById<Button>(R.id.btn_save) }
    val progressView by lazy { requireView().findViewById<View>(R.id.prg_loading) }
    private val recorder by lazy { CreateSoundViewModel.getInstance(requireContext().applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(DialogFragment.STYLE_NORMAL, R.style.ThemeOverlay_MaterialComponents_Dialog_Alert)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupListeners()
        disableSaveButton()
        ViewUtils.showKeyboard(inputField)
    }

    private fun disableSaveButton() {
        saveButton.isEnabled = false
    }

    private fun setupListeners() {
        inputField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Counts only non-blank text: the trimmed length must exceed 0, and null text
                // counts as 0, so "  " leaves the button disabled.
                saveButton.isEnabled = s?.trim()?.length ?: 0 > 0
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        saveButton.setOnClickListener { onSaveClicked() }
        inputField.setOnEditorActionListener(::onEditorAction)
    }

    private fun onSaveClicked() {
        saveSound()
    }

    private fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean =
        when (actionId) {
            EditorInfo.IME_ACTION_DONE -> {
                // Done saves only when the button is enabled, which keeps the non-blank rule, and
                // returns true to consume the action even when nothing is saved.
                if (saveButton.isEnabled) saveSound()
                true
            }

            else -> false
        }

    private fun saveSound() {
        progressView.isVisible = true
        // Showing the progress view and hiding the button stops a second tap from starting another
        // save while this one runs.
        saveButton.isGone = true
        val arPath = recorder.tempAudioFile

        val soundId = SoundRepository.sanitize(inputField.text.toString().trim())
        lifecycleScope.launch {
            val repository = SoundRepository.getInstance(requireContext().applicationContext)
            repository.saveSound(arPath, soundId, recorder.rewindFraction, recorder.endThreshold)
            // Dismiss runs only after saveSound returns, then the callback fires, and the
            // analytics event is logged last.
            dismiss()
            saveCallback?.invoke()

            Firebase.analytics.logEvent("create_sound_dialog_saved_custom", null)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return layoutInflater.inflate(R.layout.dialog_save_sound, container, false)
    }
}
