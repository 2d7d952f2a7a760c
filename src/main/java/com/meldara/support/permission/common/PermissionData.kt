/*
 * Lists four runtime permissions. Each pairs an Android permission string with a Chinese title and
 * explanation text meant for the user.
 */
package com.meldara.support.permission.common

import android.Manifest

enum class PermissionData(val permission: String, val title: String, val content: String) {

    CAMERA(Manifest.permission.CAMERA, "示例应用申请获取您的摄像头权限", "以在注册及投保流程中人脸识别、反馈问题、更换头像场景下拍摄照片、视频并上传"),
    /**
     * Maps to coarse location only, not fine location.
     */
    LOCATION(Manifest.permission.ACCESS_COARSE_LOCATION, "示例应用申请获取您的位置信息权限", "使用的时候访问你的位置"),
    AUDIO(Manifest.permission.RECORD_AUDIO, "示例应用申请获取您的麦克风权限", "用于识别用户回答的语音内容"),
    EXTERNAL(Manifest.permission.READ_EXTERNAL_STORAGE, "示例应用申请获取您的存储权限", "以在注册及投保流程、反馈问题、更换头像场景下上传照片以及保存内容到设备");
}
