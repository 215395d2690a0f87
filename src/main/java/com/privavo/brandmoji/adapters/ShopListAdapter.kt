/*
 * Shows the shop's brands as rows with a title, a logo and a status line, and passes the tapped
 * brand to onItemClicked. Assigning brands replaces the list and refreshes every row. The status
 * line is picked in a fixed order: installed first, then downloading, then purchase info present,
 * and otherwise the price.
 */
package com.privavo.brandmoji.adapters

import android.app.Activity
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.privavo.brandmoji.beans.Brand
import com.privavo.brandmoji.util.inflateLayout

import org.smc.inputmethod.indic.R

class ShopListAdapter(val context: Activity, val onItemClicked: (Brand) -> Unit): RecyclerView.Adapter<ShopListAdapter.BrandViewHolder>() {

    /**
     * Empty until assigned. Each assignment calls notifyDataSetChanged, so a single brand's status
     * change still rebinds every row.
     */
    var brands: List<Brand> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    class BrandViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val titleView = view.findViewById<TextView>(R.id.item_good_title)!!
        val textView = view.findViewById<TextView>(R.id.item_good_text)!!
        val imageView = view.findViewById<ImageView>(R.id.item_good_image)!!
    }

    override fun onBindViewHolder(holder: BrandViewHolder, position: Int) {
        val brand = brands[position]
        // Order decides overlaps. For example, a brand that is both installed and downloading
        // shows "Installed", and one that is downloading with purchase info shows
        // "Downloading...". Only the installed state uses installed_color.
        if (brand.installed) {
            holder.textView.text = "Installed"
            holder.textView.setTextColor(ContextCompat.getColor(context, R.color.installed_color))
        } else if (brand.downloading) {
            holder.textView.text = "Downloading..."
            holder.textView.setTextColor(ContextCompat.getColor(context, R.color.price_color))
        } else if (brand.purchaseInfo != null) {
            holder.textView.text = "Tap to install"
            holder.textView.setTextColor(ContextCompat.getColor(context, R.color.price_color))
        } else {
            // The price string is shown exactly as the Brand holds it.
            holder.textView.text = brand.price
            holder.textView.setTextColor(ContextCompat.getColor(context, R.color.price_color))
        }
        holder.titleView.text = brand.name

        // The placeholder stays until Glide has fetched logoUrl.
        Glide.with(context).load(brand.logoUrl).placeholder(R.drawable.glide_placeholder).into(holder.imageView)

        // The listener is replaced on every bind, so a recycled row reports the brand it currently
        // shows.
        holder.itemView.setOnClickListener { onItemClicked(brand) }
    }

    override fun getItemCount(): Int {
        return brands.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): BrandViewHolder? {
        val layout = context.inflateLayout(R.layout.item_good_vertical, parent, false)
        return BrandViewHolder(layout)
    }
}
