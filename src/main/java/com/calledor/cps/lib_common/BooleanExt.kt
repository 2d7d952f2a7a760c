/*
 * Result type of yes and no, unwrapped later by otherwise.
 */
package com.calledor.cps.lib_common

sealed class BooleanExt<out T>
