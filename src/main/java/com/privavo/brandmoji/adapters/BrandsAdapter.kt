/*
 * Serves one ViewPager page per brand, titled with the brand's name. Each page is a freshly
 * inflated layout whose RecyclerView shows that brand's icons in a four-column vertical grid
 * through IconsListAdapter. Icon clicks go unchanged to the onItemClicked callback. Pages are
 * added to the container when created and removed when destroyed, and the page view itself is the
 * key that ties the two together.
 */
package com.privavo.brandmoji.adapters

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.privavo.brandmoji.beans.Brand
import com.privavo.brandmoji.beans.BrandmojiInfo
import com.privavo.brandmoji.util.inflateLayout
import com.privavo.brandmoji.util.logW

import org.smc.inputmethod.indic.R

class BrandsAdapter(val context: Context, private val brands: List<Brand>, val onItemClicked: (BrandmojiInfo) -> Unit): PagerAdapter()  {
    override fun getPageTitle(position: Int): CharSequence? {
        return brands[position].name
    }

    /**
     * Builds a new page on every call and adds it to the container here; the same view is returned
     * so that isViewFromObject and destroyItem can recognise it later.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): View {
        logW("instantiateItem $position")
        val brand = brands[position]
        val layout = context.inflateLayout(R.layout.view_icons_list, container, false)
        val layoutManager = GridLayoutManager(context, 4, RecyclerView.VERTICAL, false)
        layout.findViewById<RecyclerView>(R.id.icons_list_recycler_view).layoutManager = layoutManager
        layout.findViewById<RecyclerView>(R.id.icons_list_recycler_view).adapter = IconsListAdapter(context, brand) {
            onItemClicked(it)
        }
        container.addView(layout)
        return layout
    }

    /**
     * Only View keys are removed; any other object passed in is ignored.
     */
    override fun destroyItem(container: ViewGroup, position: Int, view: Any?) {
        if (view is View) {
            logW("destroyItem $position")
            container.removeView(view)
        }
    }

    /**
     * Works because instantiateItem returns the page view itself as its key object.
     */
    override fun isViewFromObject(view: View?, obj: Any?): Boolean {
        return view == obj
    }

    override fun getCount(): Int {
        return brands.size
    }

    /** Position of the brand with the given id, or 0 when the id is empty or unknown. */
    fun getIndexById(id: String): Int {
        if (id.isNotEmpty()) {
            // When ids repeat, the first matching brand wins; no match gives -1, which is turned
            // into 0 below.
            var i = brands.indexOfFirst { it.id == id }
            if (i < 0) {
                i = 0
            }
            return i
        }
        return 0
    }

    fun getBrand(position: Int) = brands[position]
}
