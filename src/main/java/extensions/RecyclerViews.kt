package extensions

import androidx.recyclerview.widget.RecyclerView

// True when a horizontal list cannot scroll further to the end.
val RecyclerView.isAtEnd: Boolean
    get() = !canScrollHorizontally(1)
