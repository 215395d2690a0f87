/*
 * Runs the shop activity, MainActivity, against a local ApiServer and checks its flow. It loads
 * the product list, answers a tap according to purchase state, downloads and installs a paid pack,
 * and reports errors in dialogs. IabHelper.setPaid marks a product as paid before a tap, and
 * closing the server makes the later calls fail. Rows are read as "title status" strings, so each
 * state of a pack shows as one string. Dialogs, toasts and DownloadManager requests are read
 * through Robolectric shadows.
 */
package com.privavo.brandmoji

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.privavo.brandmoji.beans.Brand
import com.privavo.brandmoji.billing.IabHelper
import com.privavo.brandmoji.data.Settings
import com.privavo.brandmoji.stubs.ApiServer
import com.privavo.brandmoji.util.getLogoFile
import com.privavo.brandmoji.util.getZipFile
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.smc.inputmethod.indic.R
import org.smc.inputmethod.indic.settings.SettingsActivity

@RunWith(RobolectricTestRunner::class)
class ShopTest {
    private val api = ApiServer()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        System.setProperty("brandmoji.api.url", api.url)
        Settings.instance = null
        // Glide is reset through its static tearDown, so logos load into this test's application
        // and not into a Glide instance left over from an earlier test.
        ReflectionHelpers.callStaticMethod<Unit>(Glide::class.java, "tearDown")
    }

    @After
    fun tearDown() {
        api.close()
    }

    /**
     * setup() takes the activity through create, start, resume and visible. Rows appear only after
     * the product list arrives, so this waits for at least one.
     */
    private fun openShop(): MainActivity {
        val shop = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { rows(shop).isNotEmpty() }
        return shop
    }

    /**
     * Only laid-out children are read, and each is title plus status text, for example "Cats
     * $0.99", "Cats Downloading..." or "Cats Installed".
     */
    private fun rows(shop: MainActivity): List<String> {
        val list = shop.findViewById<RecyclerView>(R.id.recycler_view)
        return (0 until list.childCount).map {
            val row = list.getChildAt(it)
            row.findViewById<TextView>(R.id.item_good_title).text.toString() + " " + row.findViewById<TextView>(R.id.item_good_text).text
        }
    }

    /**
     * first throws NoSuchElementException if no laid-out row has this title.
     */
    private fun tap(shop: MainActivity, name: String) {
        val list = shop.findViewById<RecyclerView>(R.id.recycler_view)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.item_good_title).text == name }.performClick()
    }

    /**
     * Returns the newest dialog's message only while that dialog is showing, otherwise null, so it
     * can be polled with waitUntil.
     */
    private fun dialogText(): String? = (ShadowAlertDialog.getLatestDialog() as AlertDialog?)
        ?.takeIf { it.isShowing }?.let { shadowOf(it).message.toString() }

    /**
     * True once the row for this id reports STATUS_SUCCESSFUL. An unknown id gives an empty
     * cursor, so moveToFirst is false and so is the result.
     */
    private fun done(manager: DownloadManager, id: Long) = manager.query(DownloadManager.Query().setFilterById(id)).use {
        it.moveToFirst() && it.getInt(it.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
    }

    @Test
    fun listShowsActiveProductsWithStorePricesAndSavesThePacks() {
        val shop = openShop()
        assertEquals(listOf("Cats $0.99", "Dogs $1.99"), rows(shop))
        // The product list is also stored as packs in Settings, so getPack finds Dogs even though
        // it isn't installed.
        assertEquals("Dogs", Settings.with(app).getPack("pack.dogs")?.name)
        val logo = shop.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0).findViewById<ImageView>(R.id.item_good_image)
        waitUntil { loaded(logo) }
    }

    @Test
    fun failingApiShowsTheFatalDialogWhoseOkClosesTheShop() {
        // The URL of a closed server refuses connections, so loading the list fails. The recycler
        // stays GONE, and the fatal dialog's neutral button must finish the shop.
        val dead = ApiServer()
        dead.close()
        System.setProperty("brandmoji.api.url", dead.url)
        val shop = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { dialogText() != null }
        assertEquals(View.GONE, shop.findViewById<View>(R.id.recycler_view).visibility)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        waitUntil { shop.isFinishing }
    }

    @Test
    fun unpaidPurchaseShowsPurchaseFailed() {
        val shop = openShop()
        // Without setPaid, the purchase is reported unpaid; the dialog shows the failure and the
        // rows keep their prices.
        tap(shop, "Dogs")
        assertEquals("Purchase failed: Payment not completed", dialogText())
        assertEquals(listOf("Cats $0.99", "Dogs $1.99"), rows(shop))
    }

    @Test
    fun paidPackIsVerifiedDownloadedAndInstalled() {
        val shop = openShop()
        IabHelper.setPaid("pack.cats")
        tap(shop, "Cats")
        waitUntil { rows(shop).contains("Cats Downloading...") }

        // idleFor advances the main looper's clock by 100 ms on each poll, so delayed tasks come
        // due while the download goes on.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); rows(shop).contains("Cats Installed") }
        assertEquals("Pack installed successfully", ShadowToast.getTextOfLatestToast())
        assertTrue(app.getZipFile("pack.cats").length() > 0 && app.getLogoFile("pack.cats").length() > 0)
        // The install path must leave no request behind in the download manager.
        assertEquals(0, shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).requestCount)
    }

    @Test
    fun purchaseCheckErrorShowsInstallFailed() {
        val shop = openShop()
        // The server is closed only after the list has loaded, so the tap reaches the purchase
        // check and that check fails. Cats then reads Tap to install instead of its price.
        api.close()
        IabHelper.setPaid("pack.cats")
        tap(shop, "Cats")
        waitUntil { dialogText() != null }
        assertTrue(dialogText()!!.startsWith("Sorry, pack install failed"))
        assertEquals(listOf("Cats Tap to install", "Dogs $1.99"), rows(shop))
    }

    @Test
    fun downloadReceiverLeavesUnregisteredIdsAndReportsAFailedLogo() {
        val shop = openShop()
        val manager = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // This download is enqueued outside the shop and never registered with setDownload. It
        // completes, stays in the manager as one request and installs no zip.
        val id = manager.enqueue(DownloadManager.Request(Uri.parse(api.url + "packs/pack.dogs.zip")))
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done(manager, id) }
        assertEquals(1, shadowOf(manager).requestCount)
        assertFalse(app.getZipFile("pack.dogs").exists())

        // Registering the id with a pack whose logo address is missing.png makes the receiver try
        // an install that fails on the logo.
        Settings.with(app).addPacks(listOf(Brand("pack.dogs", "Dogs", "$1.99", 0, 0, api.url + "logos/missing.png")))
        Settings.with(app).setDownload(id, "pack.dogs")
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        waitUntil { dialogText() != null }
        assertEquals("Sorry, pack install failed, please check your internet connection and try again\nError: logo download failed", dialogText())
        // The registered request is removed even though the install failed, and the rows go back
        // to prices.
        assertEquals(0, shadowOf(manager).requestCount)
        assertEquals(listOf("Cats $0.99", "Dogs $1.99"), rows(shop))
    }

    @Test
    fun installedPackShowsTheHelpDialog() {
        // The contents of both files are plain text and are never opened; existing files plus the
        // pack in Settings are enough for the row to read Installed.
        app.getZipFile("pack.cats").writeText("zip")
        app.getLogoFile("pack.cats").writeText("logo")
        Settings.with(app).addPacks(listOf(Brand("pack.cats", "Cats", "$0.99", 0, 0, "")))
        val shop = openShop()
        assertEquals(listOf("Cats Installed", "Dogs $1.99"), rows(shop))
        tap(shop, "Cats")
        assertTrue(dialogText()!!.startsWith("This pack is installed."))
    }

    @Test
    fun settingsButtonOpensTheKeyboardSettings() {
        val shop = openShop()
        shop.findViewById<View>(R.id.settings_button).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(shop).nextStartedActivity.component?.className)
    }
}
