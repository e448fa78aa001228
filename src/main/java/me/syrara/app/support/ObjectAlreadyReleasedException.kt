/*
 * Declares an app exception whose message names the released class by its qualified name.
 */
package me.syrara.app.support

import kotlin.reflect.KClass

class ObjectAlreadyReleasedException(cls: KClass<*>) : AppException("${cls.qualifiedName} has been released", null)
