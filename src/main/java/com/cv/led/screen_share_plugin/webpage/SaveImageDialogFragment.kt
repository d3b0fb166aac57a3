/*
 * Shows an alert built from the save_image strings. Confirming calls the listener given to
 * setOnSaveClickListener, and cancelling only closes the dialog.
 */
package com.cv.led.screen_share_plugin.webpage

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.cv.led.screen_share_plugin.R

/**
 * Asks whether to save the long-pressed image; the save listener runs only when the person
 * confirms.
 */
class SaveImageDialogFragment : DialogFragment() {
    private var onSaveClickListener: (() -> Unit)? = null

    fun setOnSaveClickListener(listener: () -> Unit) {
        onSaveClickListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The listener is read when the button is tapped, so one set after show still runs.
        return AlertDialog.Builder(requireContext())
            .setMessage(R.string.save_image_ask)
            .setPositiveButton(R.string.save_image_confirm) { _, _ ->
                onSaveClickListener?.invoke()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
