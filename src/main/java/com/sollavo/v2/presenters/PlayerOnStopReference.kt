/*
 * Mutable property reference to player, bound to the ExpandedPlayerRepository given at
 * construction. get and set cast the receiver and read or write player. Name, owner and signature
 * describe that property for Kotlin reflection.
 */
package com.sollavo.v2.presenters

import com.sollavo.v2.view.MiniPlayerView
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class PlayerOnStopReference(repository: ExpandedPlayerRepository) : MutablePropertyReference0(repository) {
    override fun get() = (receiver as ExpandedPlayerRepository).player

    /**
     * value must be a non-null MiniPlayerView, or the cast fails.
     */
    override fun set(value: Any?) {
        (receiver as ExpandedPlayerRepository).player = value as MiniPlayerView
    }

    override val name: String get() = "player"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(ExpandedPlayerRepository::class.java)

    override fun getSignature() = "getPlayer()Lcom/sollavo/v2/view/MiniPlayerView;"
}
