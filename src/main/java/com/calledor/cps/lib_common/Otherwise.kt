/*
 * Shared no-match result, so otherwise runs its fallback block.
 */
package com.calledor.cps.lib_common

object Otherwise : BooleanExt<Nothing>()
