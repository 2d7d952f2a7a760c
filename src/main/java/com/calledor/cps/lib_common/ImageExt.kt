/*
 * Loads non-null sources into an ImageView through Glide, or shows an untinted drawable from a
 * resource id.
 */
package com.calledor.cps.lib_common

import android.widget.ImageView

import androidx.annotation.DrawableRes

import com.bumptech.glide.Glide

class ImageExt {
}

/**
 * 加载图片
 */
fun ImageView.setImg(url: Any?) {
    if (url == null) return
    Glide.with(this).load(url).into(this)
}

/**
 * 根据资源ID获取Drawable设置ImageView
 */
fun ImageView.setSvg(@DrawableRes src: Int) {
    setImageDrawable(context.getSvg(src))
}
