/*
 * Shows a centered, full-width dialog with a title and a message. The back button only dismisses
 * it. The setting button runs the caller's setting callback and then dismisses.
 */
package com.meldara.support.permission.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.meldara.support.permission.R

class PermissionAttentionDialog(context: Context, val title: String, val content: String, val setting: () -> Unit) : Dialog(context, R.style.pm_CustomDialog) {
    init {
        // Must run before setContentView, because Android rejects window feature requests after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.pm_dialog_attention)
        window!!.setGravity(Gravity.CENTER)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        findViewById<TextView>(R.id.tv_title).text = title
        findViewById<TextView>(R.id.tv_content).text = content
        findViewById<TextView>(R.id.tv_back).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.tv_setting).setOnClickListener {
            // The callback runs while the dialog is still showing; dismiss follows afterwards.
            setting()
            dismiss()
        }
    }
}
