package ui

import android.graphics.Color
import android.view.View

// How one of the create dialog's buttons looks and what it does.
data class ButtonState(
    val iconTint: Int? = null,
    val enabled: Boolean = false,
    val icon: Int = 0,
    val tint: Int = Color.WHITE,
    val callback: () -> Unit = {},
    val visibility: Int = View.VISIBLE,
)
