/*
 * Small view helpers: pixel to dp conversion, a horizontal scroll check for RecyclerView, and
 * showing the soft keyboard for an EditText.
 */
package util.device;

import android.content.Context;
import android.content.res.Resources;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public abstract class ViewUtils {
    public static final int pxToDp(int px) {
        // Uses the system display density and truncates: 300 px at density 2.75 gives 109.09,
        // returned as 109.
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    public static final boolean isHorizontallyScrollable(RecyclerView recyclerView) {
        Intrinsics.checkNotNullParameter(recyclerView, "<this>");
        // Compares the scroll range with the width inside the padding. With a width of 1080 and 16
        // px padding on each side the limit is 1048, and a range of exactly 1048 already counts as
        // scrollable.
        return recyclerView.computeHorizontalScrollRange() >= recyclerView.getMeasuredWidth() - recyclerView.getPaddingLeft() - recyclerView.getPaddingRight();
    }

    public static final void showKeyboard(EditText editText) {
        Intrinsics.checkNotNullParameter(editText, "<this>");
        // Focus comes first.
        editText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as one the user did not make explicitly.
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
}
