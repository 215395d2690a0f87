/*
 * Drives the brand-sticker panel of the LatinIME keyboard. onCreate builds a presenter over the
 * input view and wires its buttons, and onStart loads installed packs into a pager and watches a
 * backing EditText. Whether the input connection is "real" picks the path. When it is real,
 * tapping a brandmoji writes the pack's own file and shares it straight to the editor's app.
 * Otherwise the brandmoji is committed as a span into the backing text, which the send button
 * later renders to a PNG or commits as plain text. Both share paths hash the file, record an event
 * and fire an ACTION_SEND intent aimed at the editor's package; onCreate must come first because
 * presenter is lateinit.
 */
package com.privavo.brandmoji

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.FileProvider
import android.support.v7.widget.SwitchCompat
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.android.inputmethod.latin.utils.StringUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.crashlytics.android.Crashlytics
import com.jakewharton.rxbinding.widget.RxTextView
import com.privavo.brandmoji.BrandmojiPresenter.InputState
import com.privavo.brandmoji.adapters.BrandsAdapter
import com.privavo.brandmoji.beans.Brand
import com.privavo.brandmoji.beans.BrandmojiInfo
import com.privavo.brandmoji.data.Settings
import com.privavo.brandmoji.glide.ZipDataFetcher
import com.privavo.brandmoji.network.SendEventService
import com.privavo.brandmoji.util.async
import com.privavo.brandmoji.util.getLogoInfo
import com.privavo.brandmoji.util.logI
import com.privavo.brandmoji.util.logW
import com.privavo.brandmoji.util.toHexString
import com.privavo.brandmoji.view.BrandmojiSpan
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import org.smc.inputmethod.indic.LatinIME
import org.smc.inputmethod.indic.R
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

/**
 * Owns no views itself; every lookup goes through presenter.inputView, and every mode query goes
 * through ime.inputLogic.connection.
 */
class BrandmojiLogic(val ime: LatinIME) {

  /**
   * Assigned in onCreate; any call that reaches it before then throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var presenter: BrandmojiPresenter
  private var brandsAdapter: BrandsAdapter? = null
  /**
   * Created in onStart and unsubscribed in onFinish, so each onStart/onFinish pair owns one
   * subscription.
   */
  private var editChanged: Subscription? = null
  /**
   * Snapshot of the backing text taken just before the last send; while the backing edit is empty
   * and this is non-empty, the send button shows UNDO and restores it.
   */
  private var undoText: Editable? = null

  fun onCreate(inputView: View) {
    logI("onCreate")

    presenter = BrandmojiPresenter(inputView)

    initViews()
  }

  fun onStart() {
    logI("onStart")

    loadBrands()
    // Changes are coalesced over 100 ms, so typing "abc" quickly yields a single updateSendButton
    // call with "abc", delivered on the main thread.
    editChanged = RxTextView.afterTextChangeEvents(presenter.inputView.findViewById(R.id.backing_edit) as EditText)
        .debounce(100, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe { tvChangeEvent -> updateSendButton(tvChangeEvent.editable()) }

    switchToABC()
    checkApp()
  }

  fun onFinish() {
    logI("onFinish")

    // Stores the current mode per editor package so checkApp can restore it the next time that app
    // opens the keyboard.
    val pkg = ime.currentInputEditorInfo.packageName
    Settings.with(ime).setIsReal(pkg, ime.inputLogic.connection.isReal())
    editChanged?.unsubscribe()
  }

  /**
   * Kept on the presenter so switchToBrands can tell whether the brands panel is already showing.
   */
  fun onStateChanged(state: InputState) {
    presenter.inputState = state
  }

  /**
   * A checked switch means simulated mode, so a stored real=true becomes unchecked. Changing
   * isChecked here fires the listener set in initViews, which updates the connection and the
   * backing view.
   */
  private fun checkApp() {
    val pkg = ime.currentInputEditorInfo.packageName
    val toggleButton = presenter.inputView.findViewById(R.id.toggle_button) as SwitchCompat
    val real = Settings.with(ime).getIsReal(pkg)

    if (real != null) {
      toggleButton.isChecked = !real
    } else {
      val sendIntent = Intent()
      sendIntent.action = Intent.ACTION_SEND
      sendIntent.type = "image/png"
      sendIntent.`package` = pkg
      sendIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

      // With no stored choice, the switch is checked when the editor's own package has an activity
      // that accepts image/png sends.
      toggleButton.isChecked = ime.packageManager.queryIntentActivities(sendIntent, 0).size > 0
    }

  }

  /**
   * Recolours the panel and saves the brand id so setBrands can reselect it on the next load. The
   * brand logo goes into more_button, with btn_stickers shown while loading or when the logo model
   * is null.
   */
  private fun onBrandIsSelected(brand: Brand) {
    presenter.setColorTheme(brand.bgColor, brand.fgColor)
    Settings.with(ime).selectedBrandId = brand.id
    val builder = Glide.with(ime)
        .load(brand.getLogoInfo())
        .placeholder(R.drawable.btn_stickers)
        .fallback(R.drawable.btn_stickers)
        .dontAnimate()
    builder.into(presenter.inputView.findViewById(R.id.more_button) as ImageView)
  }

  private fun setBrands(brands: List<Brand>) {
    // A tap on a brandmoji in the adapter goes to insertBrand, which decides between sharing and
    // inserting.
    brandsAdapter = BrandsAdapter(ime, brands) { insertBrand(it) }
    val selected = Settings.with(ime).selectedBrandId
    presenter.initBrandsPager(brandsAdapter!!, selected) { onBrandIsSelected(it) }
  }

  private fun loadBrands() {
    setBrands(Settings.with(ime).installedPacks)
  }

  private fun initViews() {
    presenter.inputView.findViewById<View>(R.id.more_button).setOnClickListener { switchToBrands() }
    presenter.inputView.findViewById<View>(R.id.emoji_button).setOnClickListener { switchToEmoji() }
    presenter.inputView.findViewById<View>(R.id.abc_button).setOnClickListener { switchToABC() }
    presenter.inputView.findViewById<View>(R.id.launch_brandmoji_button).setOnClickListener { MainActivity.start(ime) }

    val toggleButton = presenter.inputView.findViewById(R.id.toggle_button) as SwitchCompat
    // Set before the listener is attached, so this initial value triggers no mode change.
    toggleButton.isChecked = !ime.inputLogic.connection.isReal()
    updateInputState()
    toggleButton.setOnCheckedChangeListener { _, isSimulated ->
      logI("updateInputState")
      ime.inputLogic.connection.setIsReal(!isSimulated)
      updateInputState()
    }

    val sendButton = presenter.inputView.findViewById<View>(R.id.send_button)
    sendButton.setOnClickListener {
      logI("sendTextImage")
      val edit = presenter.inputView.findViewById(R.id.backing_edit) as EditText
      // An empty backing edit means the button could only be showing UNDO, so a click restores the
      // saved text and drops the snapshot.
      if (edit.text.length == 0) {
        edit.setText(undoText)
        undoText = null
      } else {
        sendTextImage()
      }
    }

    val editText = presenter.inputView.findViewById(R.id.backing_edit) as EditText
    // Every callback returns false, so no selection action mode (cut/copy/paste bar) ever starts
    // on the backing edit.
    editText.customSelectionActionModeCallback = object : ActionMode.Callback {
      override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return false
      }

      override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        return false
      }

      override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return false
      }

      override fun onDestroyActionMode(mode: ActionMode?) {
      }
    }
  }

  /**
   * In real mode the backing edit is hidden and cleared, so text typed while simulated is
   * discarded when the switch turns simulation off.
   */
  private fun updateInputState() {
    val hide = ime.inputLogic.connection.isReal()
    val backing = presenter.inputView.findViewById(R.id.backing_edit) as EditText
    if (hide) {
      backing.visibility = View.GONE
      backing.editableText.clear()
    } else {
      backing.visibility = View.VISIBLE
    }
    updateSendButton(backing.text)
  }

  /**
   * Checked in order: real mode hides the button; non-empty text shows COPY&SEND; a pending undo
   * shows UNDO; otherwise it is hidden. Example: after sending "hi", the text is cleared and
   * undoText is "hi", so UNDO appears.
   */
  private fun updateSendButton(backingText: Editable) {
    val sendButton = presenter.inputView.findViewById(R.id.send_button) as TextView
    if (ime.inputLogic.connection.isReal()) {
      sendButton.visibility = View.GONE
    } else if (backingText.length != 0 && !ime.inputLogic.connection.isReal()) {
      logW("presenter.inputView.send_button.text = \"SEND\"")
      sendButton.text = "COPY&SEND"
      sendButton.visibility = View.VISIBLE
    } else if ((undoText?.length ?: 0) >0) {
      logW("presenter.inputView.send_button.text = \"UNDO\"")
      sendButton.text = "UNDO"
      sendButton.visibility = View.VISIBLE
    } else {
      sendButton.visibility = View.GONE
      logW("presenter.inputView.send_button.text = \"COPY\"")
      sendButton.text = "COPY&SEND"
    }
  }

  /**
   * The snapshot keeps the spans, so UNDO brings back the images as well. Text with any brandmoji
   * span is rendered to an image; plain text is committed to the real connection.
   */
  private fun sendTextImage() {
    val text = (presenter.inputView.findViewById(R.id.backing_edit) as EditText).text
    val spans = text.getSpans(0, text.length, BrandmojiSpan::class.java)
    val isGif = spans.any { it.isGif() }
    logW("is $isGif")
    undoText = Editable.Factory.getInstance().newEditable(text)

    if (spans.isNotEmpty()) {
      // Render the text with its brandmoji spans into a bitmap through an offscreen EditText
      val offscreenEdit = EditText(ime)
      offscreenEdit.background = ColorDrawable(Color.WHITE)
      offscreenEdit.setText(text)
      // Width is capped at the visible backing edit's width and height is unspecified, so with a
      // 720 px edit the offscreen view wraps within 720 px and grows as tall as the text needs.
      val wSpec = View.MeasureSpec.makeMeasureSpec((presenter.inputView.findViewById(R.id.backing_edit) as EditText).width, View.MeasureSpec.AT_MOST)
      val hSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

      offscreenEdit.measure(wSpec, hSpec)

      // The bitmap matches the measured size, and layout must run before draw so the view has
      // bounds to paint into.
      val bitmap = Bitmap.createBitmap(offscreenEdit.measuredWidth, offscreenEdit.measuredHeight, Bitmap.Config.ARGB_8888)
      val canvas = Canvas(bitmap)
      offscreenEdit.layout(0, 0, offscreenEdit.measuredWidth, offscreenEdit.measuredHeight)
      offscreenEdit.draw(canvas)
      sendImage(bitmap, spans.map { it.info })
      (presenter.inputView.findViewById(R.id.backing_edit) as EditText).editableText.clear()
    } else {
      ime.currentInputConnection.commitText(text, 1)
      (presenter.inputView.findViewById(R.id.backing_edit) as EditText).editableText.clear()
    }
  }

  /**
   * Runs inside async and overwrites filesDir/i/Input.<ext> on every call. If loadData returns
   * null, the ?. skips the copy and the file is left empty.
   */
  private fun sendOriginal(info: BrandmojiInfo) {
    val pkg = ime.currentInputEditorInfo.packageName
    async {
      val path = getAlbumStorageDir()
      val imageFile = File(path, "Input." + info.ext)

      imageFile.outputStream().use {
        ZipDataFetcher(ime, info).loadData(Priority.NORMAL)?.use { zip -> zip.copyTo(it) }
      }

      // The hex MD5 of the written bytes is sent with the event so it can be matched to this exact
      // image.
      val messageDigest = MessageDigest.getInstance("MD5")
      val md5sum = messageDigest.digest(imageFile.readBytes()).toHexString()

      SendEventService.addEvent(ime, listOf(info), md5sum)

      // A FileProvider URI under the app's configured authority lets the receiving app read a file
      // that sits in private filesDir.
      val outputUri = FileProvider.getUriForFile(ime, ime.getString(R.string.file_provider_authority), imageFile)
      val sendIntent = Intent()
      sendIntent.action = Intent.ACTION_SEND
      sendIntent.putExtra(Intent.EXTRA_STREAM, outputUri)
      // The MIME type follows the pack entry, so GIF entries are shared as image/gif.
      sendIntent.type = if (info.isGif()) "image/gif" else "image/png"
      sendIntent.`package` = pkg
      sendIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

      // startActivity throws ActivityNotFoundException when the package has no matching activity;
      // the error handler logs it with the package name and shows a toast.
      ime.startActivity(sendIntent)
    }.subscribe({
    }, { ex ->
      Crashlytics.logException(Exception("sendOriginal $pkg", ex))
      Toast.makeText(ime, "This application does not accept images", Toast.LENGTH_SHORT).show()
    })
  }

  /**
   * Follows the same steps as sendOriginal but writes the rendered bitmap. The quality value 80 is
   * ignored because PNG is lossless.
   */
  private fun sendImage(bitmap: Bitmap, brandmojis: List<BrandmojiInfo>) {
    val pkg = ime.currentInputEditorInfo.packageName

    async {
      val path = getAlbumStorageDir()
      val imageFile = File(path, "Input.png")

      imageFile.outputStream().use {
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, it)
      }

      val messageDigest = MessageDigest.getInstance("MD5")
      val md5sum = messageDigest.digest(imageFile.readBytes()).toHexString()

      SendEventService.addEvent(ime, brandmojis, md5sum)

      val outputUri = FileProvider.getUriForFile(ime, ime.getString(R.string.file_provider_authority), imageFile)
      val sendIntent = Intent()
      sendIntent.action = Intent.ACTION_SEND
      sendIntent.putExtra(Intent.EXTRA_STREAM, outputUri)
      sendIntent.type = "image/png"
      sendIntent.`package` = pkg
      sendIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

      ime.startActivity(sendIntent)
    }.subscribe({
    }, { ex ->
      Crashlytics.logException(Exception("sendImage $pkg", ex))
      Toast.makeText(ime, "This application does not accept images", Toast.LENGTH_SHORT).show()
    })
  }

  /**
   * mkdirs also returns false when the directory already exists, so the warning is logged on every
   * call after the first.
   */
  private fun getAlbumStorageDir(): File {
    val file = File(ime.filesDir, "i")
    if (!file.mkdirs()) {
      logW("Directory not created: $file")
    }
    return file
  }

  private fun insertBrand(info: BrandmojiInfo) {
    logW("inserting brand $info")
    if (ime.inputLogic.connection.isReal()) {
      sendOriginal(info)
    } else {
      // Paint.ascent is negative above the baseline; its absolute value sizes the span to line up
      // with the text height.
      val asc = Math.abs((presenter.inputView.findViewById(R.id.backing_edit) as EditText).paint.ascent())
      Glide.with(ime).load(info).into(object : SimpleTarget<GlideDrawable>() {
        override fun onResourceReady(resource: GlideDrawable, glideAnimation: GlideAnimation<in GlideDrawable>) {
          // The span is built only after Glide delivers the drawable, so the insert happens later,
          // on the load callback.
          val span = BrandmojiSpan(resource, info, asc)
          span.size = BrandmojiSpan.Size.M
          span.isGif()

          // The span covers exactly the one code point, from 0 to 1, so deleting that character
          // removes the image.
          val ss = SpannableString(StringUtils.newSingleCodePointString(127))
          ss.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
          ime.inputLogic.connection.commitText(ss, 1)
        }
      })
    }
  }

  /**
   * Sends a key press followed by its release through the IME, as if the key at that code were
   * tapped.
   */
  private fun sendCode(code: Int) {
    ime.onCodeInput(code, -1, -1, false)
    ime.onReleaseKey(code, false)
  }

  private fun switchToABC() {
    sendCode(-14)
  }

  private fun switchToEmoji() {
    sendCode(-11)
  }

  /**
   * Acts as a toggle: when brands are already showing it sends the same code as switchToABC,
   * otherwise a different code.
   */
  private fun switchToBrands() {
    if (presenter.inputState == InputState.BRANDS) {
      sendCode(-14)
    } else {
      sendCode(-17)
    }
  }
}
