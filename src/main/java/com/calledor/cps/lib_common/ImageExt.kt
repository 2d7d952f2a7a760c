package com.calledor.cps.lib_common

/**
 * Has no members.
 */
class ImageExt {
}
