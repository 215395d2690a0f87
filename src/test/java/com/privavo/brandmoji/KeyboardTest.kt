/*
 * Drives the keyboard service under Robolectric through KeyboardSession and checks how it behaves:
 * switching panels, the brand pager, sharing stickers in both toggle modes, the mode it remembers
 * for each app, and the file provider. Packs are installed by writing their files straight into
 * filesDir, and a local ApiServer records the events the keyboard posts. Each test starts from
 * setUp, which points the brandmoji.api.url property at that test's server and clears static state
 * that would otherwise carry over between tests; tearDown closes the server. Results that arrive
 * from background work are awaited with waitUntil, which idles the main looper until a condition
 * holds.
 */
package com.privavo.brandmoji

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.support.v4.content.FileProvider
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.android.inputmethod.keyboard.MainKeyboardView
import com.bumptech.glide.Glide
import com.privavo.brandmoji.beans.Brand
import com.privavo.brandmoji.data.Settings
import com.privavo.brandmoji.stubs.ApiServer
import com.privavo.brandmoji.util.getLogoFile
import com.privavo.brandmoji.util.getZipFile
import com.privavo.brandmoji.util.toHexString
import com.privavo.brandmoji.view.BrandmojiSpan
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.smc.inputmethod.indic.R

@RunWith(RobolectricTestRunner::class)
class KeyboardTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own server and its
     * own empty events list.
     */
    private val api = ApiServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The ids must match the zip and png names under api/packs and api/logos in the test
     * resources, which install reads. The colours are read back as bgColor and fgColor in the
     * pager assertions. The empty last string causes no trouble, because install writes the logo
     * file itself.
     */
    private val cats = Brand("pack.cats", "Cats", "$0.99", Color.rgb(255, 243, 224), Color.rgb(230, 81, 0), "")
    private val dogs = Brand("pack.dogs", "Dogs", "$1.99", Color.rgb(232, 245, 233), Color.rgb(27, 94, 32), "")

    @Before
    fun setUp() {
        // This is set before any keyboard or shop object exists, so anything that reads the
        // property during the test sees this test's server.
        System.setProperty("brandmoji.api.url", api.url)
        // Settings.instance is static, so clearing it stops packs, modes and the selected brand
        // from an earlier test in the same JVM from showing up here.
        Settings.instance = null
        // FileProvider's roots and Glide's instance are static, and would outlive this test's files and cache dirs.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        ReflectionHelpers.callStaticMethod<Unit>(Glide::class.java, "tearDown")
    }

    @After
    fun tearDown() {
        // Frees the server's port; ShopTest also closes a server on purpose, to make calls fail.
        api.close()
    }

    /** Installs packs as DownloadReceiver leaves them: the pack's zip and its logo in filesDir. */
    private fun install(vararg brands: Brand) {
        // addPacks gets all brands in one call, after every file is written. The pager test relies
        // on argument order: install(cats, dogs) is expected to put Cats on page 0 and Dogs on
        // page 1.
        for (brand in brands) {
            app.getZipFile(brand.id).writeBytes(resource("api/packs/${brand.id}.zip"))
            app.getLogoFile(brand.id).writeBytes(resource("api/logos/${brand.id}.png"))
        }
        Settings.with(app).addPacks(brands.toList())
    }

    /**
     * getResourceAsStream returns null for a missing path, and readBytes on that null throws, so a
     * brand id without matching resources fails at once.
     */
    private fun resource(path: String) = javaClass.classLoader.getResourceAsStream(path).use { it.readBytes() }

    /**
     * Skips entries until one has exactly this name and returns its bytes. If no entry matches,
     * nextEntry eventually returns null and reading its name throws, so the name must exist in the
     * archive.
     */
    private fun entry(zip: String, name: String): ByteArray = ZipInputStream(resource(zip).inputStream()).use {
        while (it.nextEntry.name != name) it.closeEntry()
        it.readBytes()
    }

    /** The icon grid of the first page, once its icons are laid out. */
    private fun icons(session: KeyboardSession): RecyclerView {
        // Pages and their grid cells appear only after the looper runs, so this waits until page 0
        // exists and its grid holds at least one child. Callers can then click getChildAt(0)
        // without a null.
        val pager = session.view<ViewPager>(R.id.brand_pager)
        waitUntil { pager.childCount > 0 && pager.getChildAt(0).findViewById<RecyclerView>(R.id.icons_list_recycler_view).childCount > 0 }
        return pager.getChildAt(0).findViewById(R.id.icons_list_recycler_view)
    }

    /**
     * Only VISIBLE counts: INVISIBLE and GONE both read as false. That is why the more button's
     * INVISIBLE state is checked with a separate assertEquals.
     */
    private fun shown(session: KeyboardSession, id: Int) = session.view<View>(id).visibility == View.VISIBLE

    /**
     * nextStartedActivity removes the oldest recorded start, so each call consumes one intent and
     * returns null once none are left. The tests poll it inside waitUntil and keep the value it
     * returns.
     */
    private fun startedIntent(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun buttonsSwitchPanelsAndLaunchOpensTheShop() {
        install(cats)
        val session = KeyboardSession("com.example.chat")
        // The starting state is the letter keyboard, with the brand panel and the abc button
        // hidden.
        assertTrue(shown(session, R.id.keyboard_view) && !shown(session, R.id.brandmoji_view) && !shown(session, R.id.abc_button))

        // A pack is installed, so the first press of more opens the brand panel on
        // select_brand_panel; a second press of more goes back to letters.
        session.view<View>(R.id.more_button).performClick()
        assertTrue(!shown(session, R.id.keyboard_view) && shown(session, R.id.brandmoji_view) && shown(session, R.id.select_brand_panel))
        assertTrue(shown(session, R.id.abc_button) && shown(session, R.id.emoji_button))
        assertEquals(View.INVISIBLE, session.view<View>(R.id.more_button).visibility)

        session.view<View>(R.id.more_button).performClick()
        assertTrue(shown(session, R.id.keyboard_view) && !shown(session, R.id.brandmoji_view) && !shown(session, R.id.abc_button))

        // Opening the panel and then pressing emoji must hide the brand views again; abc then
        // brings the more button back.
        session.view<View>(R.id.more_button).performClick()
        session.view<View>(R.id.emoji_button).performClick()
        assertTrue(shown(session, R.id.keyboard_view) && !shown(session, R.id.brandmoji_view) && !shown(session, R.id.select_brand_panel))
        session.view<View>(R.id.abc_button).performClick()
        assertTrue(shown(session, R.id.more_button) && !shown(session, R.id.abc_button))

        // The launch is made from a service context, which has no task. Android requires
        // FLAG_ACTIVITY_NEW_TASK there, and the bitwise and checks that flag while ignoring any
        // others.
        session.view<View>(R.id.launch_brandmoji_button).performClick()
        val intent = startedIntent()!!
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun pagerShowsInstalledPacksWithTheirIconsAndRemembersTheBrand() {
        install(cats, dogs)
        val session = KeyboardSession("com.example.chat")
        session.view<View>(R.id.more_button).performClick()
        assertEquals("Cats", session.view<TextView>(R.id.brand_name).text.toString())
        // Page 0 carries the Cats colours: the background colour goes on the backing panel and the
        // foreground colour on the keyboard's text.
        assertEquals(cats.bgColor, (session.view<View>(R.id.backing_panel).background as ColorDrawable).color)
        assertEquals(cats.fgColor, session.view<MainKeyboardView>(R.id.keyboard_view).currentTextColor)
        // png, gif and jpeg entries; no logo_ or __MAC entries
        val grid = icons(session)
        // itemCount counts adapter items, not laid-out cells, so it holds even before every cell
        // is bound.
        assertEquals(3, grid.adapter.itemCount)
        // The test waits for every laid-out cell to hold its Glide image. It then waits for the
        // more button, which is also expected to carry a Glide-loaded image.
        waitUntil { (0 until grid.childCount).all { loaded(grid.getChildAt(it) as ImageView) } }
        waitUntil { loaded(session.view(R.id.more_button)) }

        // Setting currentItem from code still fires the page listeners. The asserts that follow
        // expect that listener to update the name, the colour and the stored selectedBrandId.
        session.view<ViewPager>(R.id.brand_pager).currentItem = 1
        assertEquals("Dogs", session.view<TextView>(R.id.brand_name).text.toString())
        assertEquals(dogs.bgColor, (session.view<View>(R.id.backing_panel).background as ColorDrawable).color)
        assertEquals("pack.dogs", Settings.with(app).selectedBrandId)
        // Shown again by the same service, the pager keeps one page listener, not a stale one per showing.
        session.ime.onFinishInputView(false)
        session.ime.onStartInputView(session.editorInfo, false)
        // mOnPageChangeListeners is ViewPager's private list, read by reflection. A size of 2 here
        // would mean the second showing added a listener next to the first.
        assertEquals(1, ReflectionHelpers.getField<List<*>>(session.view(R.id.brand_pager), "mOnPageChangeListeners").size)

        // This new session clicks nothing, so page 1 (Dogs) can only come from the selectedBrandId
        // stored by the earlier page change.
        val next = KeyboardSession("com.example.chat")
        assertEquals(1, next.view<ViewPager>(R.id.brand_pager).currentItem)
        assertEquals("Dogs", next.view<TextView>(R.id.brand_name).text.toString())
    }

    @Test
    fun brandsPanelWithNoPackShowsTheErrorPlaneUntilAnotherPanelIsChosen() {
        // Nothing is installed, so Settings holds no pack.
        val session = KeyboardSession("com.example.chat")
        // With no pack, the brand panel shows brand_error_plane instead of select_brand_panel. The
        // plane must hide again whether the user leaves through more or through emoji.
        session.view<View>(R.id.more_button).performClick()
        assertTrue(shown(session, R.id.brand_error_plane) && !shown(session, R.id.select_brand_panel))
        session.view<View>(R.id.more_button).performClick()
        assertFalse(shown(session, R.id.brand_error_plane))
        session.view<View>(R.id.more_button).performClick()
        session.view<View>(R.id.emoji_button).performClick()
        assertFalse(shown(session, R.id.brand_error_plane))
    }

    @Test
    fun realModeSharesTheOriginalImageAndPostsAnEvent() {
        install(cats)
        val session = KeyboardSession("com.example.chat")
        // The toggle starts unchecked here, which is the mode stored as getIsReal true (see the
        // mode test).
        assertFalse(session.view<SwitchCompat>(R.id.toggle_button).isChecked)
        session.view<View>(R.id.more_button).performClick()
        val grid = icons(session)

        // The first cell is cat1.png. Sharing it must send ACTION_SEND to the editor's package,
        // with a content Uri under the app's FileProvider authority.
        grid.getChildAt(0).performClick()
        lateinit var intent: Intent
        waitUntil { startedIntent()?.also { intent = it } != null }
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("com.example.chat", intent.`package`)
        assertEquals("image/png", intent.type)
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(app.getString(R.string.file_provider_authority), uri.authority)
        val original = entry("api/packs/pack.cats.zip", "cat1.png")
        // The bytes read back through the resolver must equal the zip entry exactly, so the image
        // is shared unchanged.
        assertTrue(original.contentEquals(app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }))
        // The event may arrive after the intent, so the test waits for it. It must contain the hex
        // MD5 of the exact bytes that were shared.
        waitUntil { api.events.size == 1 }
        assertTrue(api.events[0].contains(MessageDigest.getInstance("MD5").digest(original).toHexString()))

        // The second cell is the gif entry, so the MIME type must follow the file and not stay
        // image/png.
        grid.getChildAt(1).performClick()
        waitUntil { startedIntent()?.also { intent = it } != null }
        assertEquals("image/gif", intent.type)

        // checkActivities(true) makes Robolectric throw for intents that no registered activity
        // resolves. The same share now fails, and the keyboard is expected to show this toast
        // instead.
        shadowOf(app).checkActivities(true)
        grid.getChildAt(0).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "This application does not accept images" }
    }

    @Test
    fun simulatedModeCollectsTextAndStickersSendsThemAsAnImageAndUndoesOnce() {
        install(cats)
        val session = KeyboardSession("com.example.chat")
        val edit = session.view<EditText>(R.id.backing_edit)
        val send = session.view<TextView>(R.id.send_button)
        assertFalse(shown(session, R.id.backing_edit))
        // One click switches to the mode that reveals backing_edit; keys typed after this go into
        // that field rather than the target.
        session.view<SwitchCompat>(R.id.toggle_button).performClick()
        assertTrue(shown(session, R.id.backing_edit))

        "hi".forEach { session.ime.onCodeInput(it.code, -1, -1, false) }
        session.view<View>(R.id.more_button).performClick()
        // The sticker becomes one BrandmojiSpan after "hi". The test waits for it because the
        // image arrives asynchronously.
        icons(session).getChildAt(0).performClick()
        waitUntil { edit.text.getSpans(0, edit.length(), BrandmojiSpan::class.java).size == 1 }
        assertEquals("hi", edit.text.substring(0, 2))
        waitUntil { send.visibility == View.VISIBLE && send.text == "COPY&SEND" }

        // Sending must share a png, empty the edit, post exactly one event and relabel the button
        // UNDO.
        send.performClick()
        lateinit var intent: Intent
        waitUntil { startedIntent()?.also { intent = it } != null }
        assertEquals("image/png", intent.type)
        assertEquals(0, edit.length())
        waitUntil { api.events.size == 1 && send.text == "UNDO" }

        // A single UNDO brings back the cleared content, sticker span included. Clearing the edit
        // by hand then hides the send button.
        send.performClick()
        assertEquals(1, edit.text.getSpans(0, edit.length(), BrandmojiSpan::class.java).size)
        edit.text.clear()
        waitUntil { send.visibility == View.GONE }

        // With text only and no sticker, send commits into the target at its cursor. "ok" typed at
        // position 0 of "xy" gives "okxy", with the cursor after "ok" at 2, and starts no
        // activity.
        session.target.setText("xy")
        session.target.setSelection(0)
        "ok".forEach { session.ime.onCodeInput(it.code, -1, -1, false) }
        waitUntil { send.visibility == View.VISIBLE }
        send.performClick()
        assertEquals("okxy", session.target.text.toString())
        assertEquals(2, session.target.selectionStart)
        assertNull(startedIntent())
    }

    @Test
    fun modeIsStoredPerAppAndPreselectedForAppsThatTakeImages() {
        val session = KeyboardSession("com.example.chat")
        // One click checks the toggle, and finishing the input view stores the choice per package.
        // Checked is saved as getIsReal false, and a new session for com.example.chat restores it.
        session.view<SwitchCompat>(R.id.toggle_button).performClick()
        session.ime.onFinishInputView(true)
        assertEquals(false, Settings.with(app).getIsReal("com.example.chat"))
        assertTrue(KeyboardSession("com.example.chat").view<SwitchCompat>(R.id.toggle_button).isChecked)

        // This registers an activity of com.example.photos that accepts ACTION_SEND of image/png.
        // With no stored choice, that app opens checked, while com.example.notes, with no such
        // activity, opens unchecked.
        val photos = ComponentName("com.example.photos", "com.example.photos.Share")
        shadowOf(app.packageManager).addActivityIfNotPresent(photos)
        shadowOf(app.packageManager).addIntentFilterForActivity(photos, IntentFilter(Intent.ACTION_SEND, "image/png"))
        assertTrue(KeyboardSession("com.example.photos").view<SwitchCompat>(R.id.toggle_button).isChecked)
        assertFalse(KeyboardSession("com.example.notes").view<SwitchCompat>(R.id.toggle_button).isChecked)
    }

    @Test
    fun providerServesSharedFilesAndAnswersTheOrientationQuery() {
        // FileProvider.getUriForFile throws IllegalArgumentException unless the file lies under
        // one of the provider's configured paths, so i/ must be one of them.
        val file = File(app.filesDir, "i/Input.png")
        file.parentFile!!.mkdirs()
        file.writeBytes(byteArrayOf(1, 2, 3))
        val uri = FileProvider.getUriForFile(app, app.getString(R.string.file_provider_authority), file)
        assertTrue(byteArrayOf(1, 2, 3).contentEquals(app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }))
        // A stock FileProvider only answers the display-name and size columns. Here the provider
        // behind this authority is expected to return a row with orientation 0.
        app.contentResolver.query(uri, arrayOf("orientation"), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(0, it.getInt(0))
        }
        // A null projection asks for the default columns, and _display_name is expected to be the
        // file's last path segment.
        app.contentResolver.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("Input.png", it.getString(it.getColumnIndex("_display_name")))
        }
    }
}
