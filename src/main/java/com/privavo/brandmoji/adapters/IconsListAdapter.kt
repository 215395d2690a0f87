/*
 * Shows a brand's downloaded zip as a grid of clickable thumbnails. On construction it reads the
 * archive inside async and builds a BrandmojiInfo for each kept image entry, then the result from
 * subscribe replaces the icons list. Until that arrives the list is empty and no rows are shown.
 * Each bound row loads its icon with Glide and passes clicks to onItemClicked.
 */
package com.privavo.brandmoji.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.privavo.brandmoji.beans.Brand
import com.privavo.brandmoji.beans.BrandmojiInfo
import com.privavo.brandmoji.util.async
import com.privavo.brandmoji.util.getZipFile
import com.privavo.brandmoji.util.inflateLayout

import java.io.FileInputStream
import java.util.zip.ZipInputStream

import org.smc.inputmethod.indic.R

class IconsListAdapter(val context: Context, val brand: Brand, val onItemClicked: (BrandmojiInfo) -> Unit): RecyclerView.Adapter<IconsListAdapter.IconViewHolder>() {

    /**
     * Starts empty. Assigning it replaces the whole list and calls notifyDataSetChanged, so every
     * row is rebound against the new contents.
     */
    private var icons: List<BrandmojiInfo> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    init {
        loadPack(brand)
    }

    private fun loadPack(brand: Brand) {
        async {
            val imgs = mutableListOf<BrandmojiInfo>()

            val file = context.getZipFile(brand.id)
            ZipInputStream(FileInputStream(file)).use {
                // Reads entries until nextEntry returns null at the end of the archive; closeEntry
                // skips any unread data of the current entry before the next one.
                do {
                    val ze = it.nextEntry
                    if (ze != null) {
                        // Lowercased text after the entry name's last dot, e.g. "Cup.PNG" gives
                        // "png" and "Cup.jpeg" gives "jpeg".
                        val fileEnding = ze.name.toLowerCase().substringAfterLast('.')
                        // skip macOS metadata and brand logos, keep only images
                        if (!ze.name.startsWith("__MAC") && !ze.name.startsWith("logo_") && (fileEnding == "png" || fileEnding == "gif" || fileEnding == "jpg" || fileEnding == "jpeg")) {
                            // Stores the full entry name, the brand id and the lowercased
                            // extension; this object is what Glide is later asked to load.
                            imgs.add(BrandmojiInfo(ze.name, brand.id, fileEnding))
                        }
                        it.closeEntry()
                    }
                } while(ze != null)
            }
            // The finished list is the async block's result, handed to the subscribe callback
            // below.
            imgs
        }.subscribe {
            icons = it
        }
    }

    class IconViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val imageView = view.findViewById<ImageView>(R.id.item_good_small_image)!!
    }

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        val icon = icons[position]
        Glide.with(context).load(icon).placeholder(R.drawable.glide_placeholder).into(holder.imageView)
        // The listener is set again on each bind, so a recycled row always reports the icon at its
        // current position.
        holder.itemView.setOnClickListener { onItemClicked(icon) }
    }

    override fun getItemCount(): Int {
        return icons.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): IconViewHolder? {
        val layout = context.inflateLayout(R.layout.item_good_small, parent, false)
        return IconViewHolder(layout)
    }
}
