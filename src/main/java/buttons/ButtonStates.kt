/*
 * Copies a ButtonState onto a MaterialButton. An icon of 0 keeps the current icon, while a null
 * iconTint clears the icon tint.
 */
package buttons

import android.content.res.ColorStateList
import com.google.android.material.button.MaterialButton
import ui.ButtonState

fun MaterialButton.applyState(state: ButtonState) {
    visibility = state.visibility
    isEnabled = state.enabled
    if (state.icon != 0) setIconResource(state.icon)
    iconTint = state.iconTint?.let { ColorStateList.valueOf(it) }
    backgroundTintList = ColorStateList.valueOf(state.tint)
    setOnClickListener { state.callback() }
}
