/*
 * Declares a generic immutable key–value pair with data-class equality and copy.
 */
package me.syrara.app.support

data class KVPair<K, V>(val key: K, val value: V)
