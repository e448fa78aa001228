/*
 * Exposes the result property of a NetworkRepoVariable as a bound, zero-argument Kotlin property
 * reference. Its get reads result from the receiver passed to the constructor, while name, owner
 * and signature supply the reflection metadata.
 */
package me.syrara.app.support

import kotlin.jvm.internal.PropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Property reference to [NetworkRepoVariable.result]
 */
internal class NetworkRepoVariableResultReference(variable: NetworkRepoVariable<*>) : PropertyReference0(variable) {
    override fun get(): Any? {
        return (receiver as NetworkRepoVariable<*>).result
    }

    override val name: String
        get() {
            return "result"
        }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(NetworkRepoVariable::class.java)
    }

    override fun getSignature(): String {
        // JVM getter descriptor with no parameters and an Object return type.
        return "getResult()Ljava/lang/Object;"
    }
}
