/*
 * Switches the keyboard's input view between letter keys, emoji and a brand picker by changing the
 * visibility of views looked up by id, and ties a ViewPager of brands to a selection callback.
 * Setting inputState runs the matching show routine before the value is stored, and the init block
 * sets ABC so the view starts in that layout. showBrands reads whatever adapter the pager holds at
 * that moment, so with no adapter or zero pages the BRANDS state shows the error plane instead of
 * the picker.
 */
package com.privavo.brandmoji

import android.graphics.drawable.ColorDrawable
import android.support.v4.view.ViewPager
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.android.inputmethod.keyboard.MainKeyboardView
import com.privavo.brandmoji.adapters.BrandsAdapter
import com.privavo.brandmoji.beans.Brand
import com.privavo.brandmoji.util.logI

import org.smc.inputmethod.indic.R

class BrandmojiPresenter (val inputView: View) {

  enum class InputState {
    ABC,
    EMOJI,
    BRANDS
  }

  /**
   * The setter applies the layout before storing the value, so code inside a show routine that
   * reads inputState still sees the previous state.
   */
  var inputState: InputState = InputState.ABC
    set(value) {
      logI("Set Input State $value")
      when (value) {
        InputState.ABC -> showABC ()
        InputState.BRANDS -> showBrands ()
        InputState.EMOJI -> showEmoji ()
      }

      field = value
    }

  /**
   * bg becomes the backing panel's background and fg is passed to the keyboard view's
   * setCustomTextColor.
   */
  fun setColorTheme (bg: Int, fg: Int) {
    inputView.findViewById<LinearLayout>(R.id.backing_panel).background = ColorDrawable (bg)
    inputView.findViewById<MainKeyboardView>(R.id.keyboard_view).setCustomTextColor(fg)
  }

  /**
   * The error plane and the brand panel are shown in turn, never together; the error plane is
   * hidden with INVISIBLE, so it keeps its layout space, while the panel is hidden with GONE.
   */
  private fun showErrorPlane (show: Boolean) {
    if (show) {
      inputView.findViewById<View>(R.id.brand_error_plane).visibility = VISIBLE
      inputView.findViewById<LinearLayout>(R.id.select_brand_panel).visibility = GONE
    } else {
      inputView.findViewById<View>(R.id.brand_error_plane).visibility = INVISIBLE
      inputView.findViewById<LinearLayout>(R.id.select_brand_panel).visibility = VISIBLE
    }
  }

  private fun showBrands () {
    val adapter = inputView.findViewById<ViewPager>(R.id.brand_pager).adapter
    // A missing adapter counts as zero pages, so a null adapter and an empty one both lead to the
    // error plane.
    val count = if (adapter == null) 0 else adapter.count
    if (count < 1) {
      showErrorPlane(true)
    } else {
      showErrorPlane(false)
      inputView.findViewById<ImageView> (R.id.emoji_button).visibility = VISIBLE
      inputView.findViewById<ImageView> (R.id.abc_button).visibility = VISIBLE
      inputView.findViewById<ImageView> (R.id.more_button).visibility = INVISIBLE
    }
  }

  private fun showABC () {
    inputView.findViewById<LinearLayout> (R.id.select_brand_panel).visibility = GONE
    inputView.findViewById<View> (R.id.brand_error_plane).visibility = INVISIBLE
    inputView.findViewById<ImageView> (R.id.emoji_button).visibility = VISIBLE
    inputView.findViewById<ImageView> (R.id.abc_button).visibility = GONE
    inputView.findViewById<ImageView> (R.id.more_button).visibility = VISIBLE
  }

  /**
   * Only the brand panel and error plane are hidden here; the three buttons keep whatever
   * visibility the previous state left them with.
   */
  private fun showEmoji () {
    inputView.findViewById<LinearLayout> (R.id.select_brand_panel).visibility = GONE
    inputView.findViewById<View> (R.id.brand_error_plane).visibility = INVISIBLE
  }

  /**
   * Assigning here runs the custom setter, so the ABC layout is applied at construction; the
   * property's initial value alone does not touch any views.
   */
  init {
    inputState = InputState.ABC
  }

  fun initBrandsPager (
    adapter: BrandsAdapter?,
    selectedId: String,
    onBrandIsSelected: (Brand) -> Unit) {

    // Old page listeners, which hold the old adapter, are removed before a new one is added.
    inputView.findViewById<ViewPager> (R.id.brand_pager).adapter = adapter
    // A null adapter leaves the pager empty and drops its listeners without clearing the brand
    // name or calling back.
    if (adapter == null) {
      inputView.findViewById<ViewPager>(R.id.brand_pager).clearOnPageChangeListeners()
      return
    }

    // With zero pages the title is cleared and onBrandIsSelected is never called.
    if (adapter.count == 0) {
      inputView.findViewById<ViewPager> (R.id.brand_pager).clearOnPageChangeListeners()
      inputView.findViewById<TextView>(R.id.brand_name).text = ""
    } else {
      // If selectedId is found at index 2, the pager jumps to page 2 without animation, the title
      // shows page 2's title and onBrandIsSelected receives that brand at once, before any swipe
      // happens.
      val selected = adapter.getIndexById (selectedId)
      inputView.findViewById<ViewPager> (R.id.brand_pager).setCurrentItem (selected, false)
      inputView.findViewById<TextView>(R.id.brand_name).text = adapter.getPageTitle(selected)
      onBrandIsSelected (adapter.getBrand(selected))

      inputView.findViewById<ViewPager> (R.id.brand_pager).clearOnPageChangeListeners()
      inputView.findViewById<ViewPager> (R.id.brand_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {

        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        override fun onPageSelected(pos: Int) {
          // Positions at or past the adapter's count are ignored without a title change or
          // callback.
          if (adapter.count > pos) {
            inputView.findViewById<TextView>(R.id.brand_name).text = adapter.getPageTitle(pos)
            val brand = adapter.getBrand(pos)
            onBrandIsSelected (brand)
          }
        }
      })
    }
  }
}
