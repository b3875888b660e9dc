/*
 * Lets a lambda taking one nullable argument of any type serve as a callback.
 */
package com.syvodor.infotainmentcompanion.support

fun interface RunnablePar {
    fun run(p: Any?)
}
