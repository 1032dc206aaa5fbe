/*
 * Serves the pages of a ViewPager: page 0 is always the fixed top view, and page 1 is the
 * description view, which exists only once one is set. Each page returns its own View as the page
 * object. When a page is instantiated, the context is notified, but only if it implements the
 * listener interface.
 */
package com.sollavo.v2.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

class ExpandedPlayerAdapter(private val _context: Context, private val  topView: View, private var playerAboutView: View? = null): PagerAdapter() {

    /**
     * The context implements this itself; no separate listener is stored.
     */
    interface ExpandedAdapterViewCreatedListener {
        fun onMiniPlayerCreated()
        fun onDescriptionCreated()
    }

    /**
     * Setting a view raises getCount from 1 to 2, but the pager only sees this after the caller
     * invokes notifyDataSetChanged.
     */
    fun attachDescriptionView(descriptionView: View?) {
        this.playerAboutView = descriptionView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getCount(): Int {
        return if (playerAboutView == null) {
            1
        } else {
            2
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        when(position ) {
            0 -> {
                container.addView(topView)
                if(_context is ExpandedAdapterViewCreatedListener) {
                    _context.onMiniPlayerCreated()
                }
                return topView
            }
            1 -> {
                // Position 1 is requested only while getCount returns 2, which requires a non-null
                // description view.
                container.addView(playerAboutView)
                if(_context is ExpandedAdapterViewCreatedListener) {
                    _context.onDescriptionCreated()
                }
                return playerAboutView!!
            }
            else -> return super.instantiateItem(container, position)
        }
    }

    /**
     * Page objects are the views themselves, so a page matches only its own view.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }
}
