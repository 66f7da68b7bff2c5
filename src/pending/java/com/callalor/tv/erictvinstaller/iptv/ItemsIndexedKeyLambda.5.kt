/*
 * Produces the list key for a position by reading the item there and passing index and item to the
 * key function.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlin.jvm.internal.Lambda

class ItemsIndexedKeyLambda(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : Lambda<Any>(1), (Int) -> Any {
  override fun invoke(index: Int): Any {
    val item = this@ItemsIndexedKeyLambda.items[index]
    return this@ItemsIndexedKeyLambda.key(index, item)
  }
}
