/*
 * Dialog for a single sound, found through the id in its arguments, with buttons to set it as
 * ringtone or notification sound, save it, or delete it. Each button starts its work through
 * MainActivity's permission helpers and dismisses the dialog at once, so results appear as
 * Snackbars on the activity's coordinator view. On Android P and below, ringtone and notification
 * use SoundFileStore.insert with a flag setter. On newer versions they insert MediaStore values,
 * write the audio into the returned uri, then set that uri as the system default.
 */
package app.grid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.app.ShareCompat
import androidx.fragment.app.DialogFragment

import com.google.android.material.snackbar.Snackbar
import com.robinvanrodeman.goat.R

import app.data.SoundRepository
import app.model.BuiltInSound
import app.model.Sound
import app.files.SoundFileStore
import sounds.robin.com.soundsfw3.MainActivity

class  SoundDetailFragment: DialogFragment() {

    companion object {
        /**
         * Only the id goes into the arguments under "SoundID"; the full Sound is read back from
         * SoundRepository when first needed.
         */
        fun newInstance(sound:Sound): SoundDetailFragment =
            SoundDetailFragment().apply {
                arguments = Bundle().apply { putString("SoundID", sound.id) }
            }
    }
/**
 * These lazies call requireView(), so they are valid only once onCreateView has returned a view,
 * as in onViewCreated.
 */
private val ringtoneButton by lazy { requireView().findViewById<View>(R.id.btn_save_ringtone)}
private val notificationButton by lazy { requireView().findViewById<View>(R.id.btn_save_notification)}
private val soundButton by lazy {requireView().findViewById<View>(R.id.btn_save_sound)}
private val deleteButton by lazy {requireView().findViewById<View>(R.id.btn_delete)}
private val descriptionView by lazy { requireView().findViewById<TextView>(R.id.txt_description)}
private val soundStore by lazy { SoundFileStore(requireContext())}
/**
 * On first access, first throws NoSuchElementException if no sound in the repository has the
 * stored id.
 */
private val sound by lazy {
    val id = requireArguments().getString("SoundID")
    SoundRepository.getInstance(requireContext()).sounds.first{ it.id == id}
}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindDescription()
        setupButtons()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Reading soundStore here forces its lazy creation while the fragment is attached and
        // requireContext() succeeds.
        Log.d("SoundManager", soundStore.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.ThemeOverlay_MaterialComponents_Dialog_Alert )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_edit_sound_item, container, false)
    }

    private fun getCoordinatorView( activity: Activity ): View {
        return activity.findViewById<View>(R.id.coordinator)!!
    }

    /**
     * Returns true on success and null on any exception on newer versions, or the legacy Boolean
     * on P and below; callers treat only true as success.
     */
    private fun setNotificationSound( sound: Sound ): Boolean ?{

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {

            return setNotificationSoundLegacy(sound)

        } else {

            // A failed insert yields a null uri, which throws at uri!! and is caught; otherwise
            // the sound data is written into the new row before it becomes the default
            // notification sound.
            return try {
                val uri = soundStore.context.contentResolver.insert(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    soundStore.toContentValues(sound).apply {
                        put(MediaStore.Audio.Media.IS_NOTIFICATION, true)
                    }
                )

                soundStore.writeSound(uri!!, sound)

                // set sound
                RingtoneManager.setActualDefaultRingtoneUri( soundStore.context, RingtoneManager.TYPE_NOTIFICATION, uri)

                true
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }

        }

    }

    private fun setNotificationSoundLegacy( sound: Sound ): Boolean {
        try {
            // create uri with notification setting
            val uri = soundStore.insert(sound,
                NotificationFlagSetter.instance)
            // set sound
            RingtoneManager.setActualDefaultRingtoneUri( soundStore.context, RingtoneManager.TYPE_NOTIFICATION, uri)

            return true
        } catch (e:Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Same steps as setNotificationSound, using IS_RINGTONE and TYPE_RINGTONE, but a failure
     * returns false instead of null.
     */
    private fun setRingtoneSound( sound: Sound ): Boolean {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {

            return setRingtoneSoundLegacy(sound)

        } else {

            try {
                val uri = soundStore.context.contentResolver.insert(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    soundStore.toContentValues(sound).apply {
                        put(MediaStore.Audio.Media.IS_RINGTONE, true)
                    }
                )

                soundStore.writeSound(uri!!, sound)

                // set sound
                RingtoneManager.setActualDefaultRingtoneUri( soundStore.context, RingtoneManager.TYPE_RINGTONE, uri)

                return true
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }

        }
    }

    private fun setRingtoneSoundLegacy( sound: Sound ): Boolean {
        try {
            // create uri with ringtone setting
            val uri = soundStore.insert(sound,
                RingtoneFlagSetter.instance)
            // set sound
            RingtoneManager.setActualDefaultRingtoneUri( soundStore.context, RingtoneManager.TYPE_RINGTONE, uri)

            return true
        } catch (e:Exception) {
            e.printStackTrace()
            return false
        }
    }

    private fun showSetRingtoneDialog( sound: Sound){

        val activity = requireActivity() as MainActivity

        // permission requests
        activity.requestExternalStorageThen({ _, _ ->

            activity.requestWriteSettingsThen({ _, _ ->

                val result = setRingtoneSound(sound)

                // The dialog may already be dismissed when this runs, so feedback goes to the
                // activity's coordinator view.
                val coordinator = getCoordinatorView(activity)

                if (result) {
                    Snackbar.make(coordinator, R.string.set_sound_ringtone_success, Snackbar.LENGTH_SHORT ).show()
                    activity.showInterstitial(true)

                }
                else Snackbar.make(coordinator, R.string.set_sound_ringtone_failed, Snackbar.LENGTH_SHORT ).show()

            })
        })
    }

    private fun showSetNotificationDialog( sound: Sound){
        val activity = requireActivity() as MainActivity

        // permission requests
        activity.requestExternalStorageThen({ _, _ ->

            activity.requestWriteSettingsThen({ _, _ ->

                val result = setNotificationSound(sound)

                val coordinator = getCoordinatorView(activity)

                // result is Boolean?, so the null returned after an exception also counts as
                // failure.
                if (result == true) {
                    Snackbar.make(coordinator, R.string.set_sound_notification_success, Snackbar.LENGTH_SHORT ).show()
                    activity.showInterstitial(true)
                }
                else Snackbar.make(coordinator, R.string.set_sound_notification_failed, Snackbar.LENGTH_SHORT ).show()

            })
        })

    }

    private fun showSaveSoundDialog(sound: Sound ){
        val activity = requireActivity() as MainActivity
        // Saving requests only the storage permission; a null uri from save means failure,
        // otherwise a long Snackbar offers to open the saved file.
        activity.requestExternalStorageThen({ _, _ ->
            val uri = soundStore.save(sound)

            if (uri == null) {

                Snackbar.make( getCoordinatorView( activity), R.string.set_sound_dialog_save_failed, Snackbar.LENGTH_SHORT).show()
            } else {
                Snackbar.make(
                        getCoordinatorView( activity), activity.getString( R.string.set_sound_dialog_saved ), Snackbar.LENGTH_LONG)
                        .setAction(activity.getString(R.string.set_sound_dialog_saved_open)) {
                            openSoundChooser(activity, uri)
                        }
                        .show()
                activity.showInterstitial(true)
            }



        })
    }

    /**
     * Builds an ACTION_VIEW intent for the uri as audio/mpeg with read permission granted and
     * wraps it in a chooser; any exception from startActivity is printed and ignored.
     */
    private fun openSoundChooser(activity: Activity, uri: Uri?) {
        val intent =
            ShareCompat.IntentBuilder.from(activity)
                .intent
                .setAction(Intent.ACTION_VIEW)
                .setDataAndType(uri, "audio/mpeg")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        try {
            activity.startActivity(
                Intent.createChooser(intent, activity.getString( R.string.set_sound_dialog_saved_share )
            ))
        } catch (e: java.lang.Exception) {
            e.printStackTrace()

        }
    }


    private fun bindDescription() {

        val boldSound = SpannableString(sound.name)
        boldSound.setSpan(StyleSpan(Typeface.BOLD), 0, boldSound.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // TextUtils.replace substitutes the bolded name, spanned over its full length, for the
        // "{soundname}" placeholder in the body text.
        val text =
            TextUtils.replace( requireContext().getString(R.string.set_sound_dialog_body),
                arrayOf<String>("{soundname}"), arrayOf<CharSequence>(boldSound))

        descriptionView.text = text

        // For a BuiltInSound the delete button is hidden.
        if( sound is BuiltInSound ) deleteButton.visibility = View.GONE
        
    }

    private fun setupButtons() {
        ringtoneButton.setOnClickListener {
            showSetRingtoneDialog(sound)
            dismiss()
        }
        notificationButton.setOnClickListener {
            showSetNotificationDialog(sound)
            dismiss()
        }

        soundButton.setOnClickListener {
            showSaveSoundDialog(sound)
            dismiss()
        }

        // Deletion happens immediately with no permission request, and the Snackbar is shown on
        // the activity's coordinator before the dialog closes.
        deleteButton.setOnClickListener {
            SoundRepository.getInstance(requireContext())
                .deleteSound( sound)
            Snackbar.make(
                getCoordinatorView( requireActivity()),
                requireContext().getString(R.string.set_sound_dialog_deleted ),
                Snackbar.LENGTH_LONG).show()
            dismiss()

        }
    }
}
