/*
 * Exposes the activity's expandedViewModel as a Kotlin property reference. get and set cast the
 * bound receiver to ExpandedPlayerActivity and read or write the property, while name, signature
 * and owner describe it for reflection.
 */
package com.sollavo.v2.activities

import com.sollavo.v2.models.ExpandedPlayerViewModel
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Bound mutable reference to the activity's expandedViewModel property
private class ExpandedViewModelReference(activity: ExpandedPlayerActivity) :
    MutablePropertyReference0(activity) {

    override fun get() = (receiver as ExpandedPlayerActivity).expandedViewModel

    /**
     * A value that is not an ExpandedPlayerViewModel fails the cast.
     */
    override fun set(value: Any?) {
        (receiver as ExpandedPlayerActivity).expandedViewModel = value as ExpandedPlayerViewModel
    }

    override val name: String get() = "expandedViewModel"

    override fun getSignature() = "getExpandedViewModel()Lcom/sollavo/v2/models/ExpandedPlayerViewModel;"

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(ExpandedPlayerActivity::class.java)

}
