package com.meldara.support.permission.common

/**
 * Where a permission stands for the app, with the text PmManager logs for it.
 */
enum class PermissionState(val hint: String) {
    HAS_GRANTED("已授予"),
    MORE_REQUEST("已拒绝，可再次申请"),
    ASKING("申请中");
}
