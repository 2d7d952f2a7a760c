package com.calledor.cps.lib_common

/**
 * Has no members and, being private, cannot be referenced outside this file.
 */
private class ComExt {
}
