/*
 * Top-level shortcut returning the SKMApp instance stored by its constructor.
 */
package jp.co.cyrevel.man.ga

val APP: SKMApp get() = SKMApp.INSTANCE
