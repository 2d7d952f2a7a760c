/*
 * Carries the value a matched yes or no block produced.
 */
package com.calledor.cps.lib_common

class TransferData<out T> constructor(val data: T) : BooleanExt<T>()
