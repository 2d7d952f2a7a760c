/*
 * Shows a centered, full-width dialog in the attention layout, with a caller-chosen title, message
 * and both button labels. Back dismisses it by default. The setting button has no action until
 * onSettingListener is called. The class is open so it can be subclassed.
 */
package com.meldara.support.permission.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.meldara.support.permission.R

open class PermissionLocationDialog(context: Context, val title: String, val content: String, val back: String, val setting: String) : Dialog(context, R.style.pm_CustomDialog) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.pm_dialog_attention)
        window!!.setGravity(Gravity.CENTER)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Taps outside are ignored. The back key can still cancel, because cancelable stays at its
        // default.
        setCanceledOnTouchOutside(false)

        findViewById<TextView>(R.id.tv_title).text = title
        findViewById<TextView>(R.id.tv_content).text = content
        findViewById<TextView>(R.id.tv_back).text = this.back
        findViewById<TextView>(R.id.tv_setting).text = this.setting
        findViewById<TextView>(R.id.tv_back).setOnClickListener { dismiss() }
    }

    /**
     * Replaces the dismiss listener set in init, so the new listener must call dismiss() itself if
     * the dialog should close.
     */
    fun onBackListener(listener: View.OnClickListener) {
        findViewById<TextView>(R.id.tv_back).setOnClickListener(listener)
    }

    /**
     * Sets the setting button's only listener, because init attaches none.
     */
    fun onSettingListener(listener: View.OnClickListener) {
        findViewById<TextView>(R.id.tv_setting).setOnClickListener(listener)
    }
}
