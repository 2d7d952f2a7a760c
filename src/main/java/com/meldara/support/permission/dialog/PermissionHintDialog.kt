/*
 * Shows a full-width dialog pinned to the top of the screen, with a title and a message in the
 * hint layout. It sets no click listeners, so it closes only through the caller or the default
 * Dialog cancel behaviour.
 */
package com.meldara.support.permission.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.meldara.support.permission.R

class PermissionHintDialog(context: Context, val title: String, val content: String) : Dialog(context, R.style.pm_CustomDialog) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.pm_dialog_hint)
        // TOP gravity places it at the screen's top, unlike the centered attention dialogs.
        window!!.setGravity(Gravity.TOP)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        findViewById<TextView>(R.id.tv_title).text = title
        findViewById<TextView>(R.id.tv_content).text = content
    }
}
