/*
 * Returns null for every index after reading that index from the list.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlin.jvm.internal.Lambda

class ItemsIndexedNullLambda(
    private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    this@ItemsIndexedNullLambda.items[index]
    return null
  }
}
