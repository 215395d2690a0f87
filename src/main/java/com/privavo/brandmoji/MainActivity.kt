/*
 * Shows a two-column grid of brand sticker packs sold through in-app billing, and drives each pack
 * through purchase, download and install. On every start, billing is set up first; once setup
 * succeeds, the product list is fetched and priced off the main thread, and the observer then
 * marks each Brand as installed or downloading, saves the packs to Settings and hands them to the
 * adapter. A click either shows help, does nothing, fetches a download link and enqueues it, or
 * launches a purchase whose result returns through onActivityResult. Install outcome broadcasts
 * are received only between onResume and onPause, and they refresh the flags in place. iabHelper
 * and loadSubscription live from onStart to onStop.
 */
package com.privavo.brandmoji

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.privavo.brandmoji.adapters.ShopListAdapter
import com.privavo.brandmoji.beans.Brand
import com.privavo.brandmoji.beans.BrandmojiProduct
import com.privavo.brandmoji.billing.IabHelper
import com.privavo.brandmoji.billing.IabResult
import com.privavo.brandmoji.data.Settings
import com.privavo.brandmoji.network.ProductListService
import com.privavo.brandmoji.network.PurchaseCheckService
import com.privavo.brandmoji.util.logI
import com.privavo.brandmoji.util.logW

import org.smc.inputmethod.indic.R
import org.smc.inputmethod.indic.settings.SettingsActivity

import rx.Observable
import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import unnamed.publicKey

class MainActivity : AppCompatActivity() {

    /**
     * Request code given to launchPurchaseFlow; onActivityResult passes every result to iabHelper
     * so it can match this code.
     */
    private val BILLING_CODE: Int = 11010

    private var adapter: ShopListAdapter? = null

    /**
     * A new helper is built in each onStart and disposed and nulled in onStop; calls made through
     * ?. do nothing while it is null.
     */
    private var iabHelper: IabHelper? = null

    /**
     * Kept so onStop can cancel a product load still in flight, before the helper it uses is
     * disposed.
     */
    private var loadSubscription: Subscription? = null

    /**
     * Receives the broadcasts sent by installFailed and installDone; onResume registers it and
     * onPause unregisters it.
     */
    val downloadStateReceiver : BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == ACTION_INSTALL_FAILED) {
                logW("ACTION_INSTALL_FAILED")
                val err = intent.getStringExtra(EXTRA_ERROR)
                // This resolves to the activity's private error dialog, which returns early if the
                // activity is finishing or destroyed.
                error("Sorry, pack install failed, please check your internet connection and try again\n" +
                        "Error: " + err)
                // Recomputes the installed and downloading flags on the adapter's current brands
                // and redraws the grid.
                refreshList()
            } else if (action == ACTION_INSTALL_DONE) {
                logW("ACTION_INSTALL_DONE")
                Toast.makeText(context, "Pack installed successfully", Toast.LENGTH_SHORT).show()
                refreshList()
            } else {
                logW("UNKNOWN_ACTION")
            }
        }
    }

    /**
     * Receives the priced brand list on the main thread, as set by observeOn in loadItems.
     */
    private val observer = object : Observer<List<Brand>> {

        override fun onCompleted() {
        }

        override fun onError(ex: Throwable) {
            Crashlytics.logException(ex)
            // The fatal dialog's OK button finishes the activity, so a failed load closes the
            // screen.
            fatal(ex.message ?: "")
            (findViewById(R.id.recycler_view) as RecyclerView).visibility = View.GONE
            (findViewById(R.id.recycler_progress) as FrameLayout).visibility = View.GONE
        }

        override fun onNext(brands: List<Brand>) {
            // The flags are set before the adapter gets the list, so the first draw already shows
            // the right state.
            updatePackState(brands)
            Settings.with(this@MainActivity).addPacks(brands)
            adapter?.brands = brands
            (findViewById(R.id.recycler_view) as RecyclerView).visibility = View.VISIBLE
            (findViewById(R.id.recycler_progress) as FrameLayout).visibility = View.GONE
        }
    }

    companion object {
        val EXTRA_ERROR = "EXTRA_ERROR"
        /**
         * Used as the constructor action, but setAction then replaces it, so the broadcast carries
         * one of the two ACTION_ strings that the receiver filter matches.
         */
        val INTENT_INSTALL = "org.smc.inputmethod.brandmoji.INTENT_INSTALL"
        val ACTION_INSTALL_FAILED = "org.smc.inputmethod.brandmoji.ACTION_FAILED"
        val ACTION_INSTALL_DONE = "org.smc.inputmethod.brandmoji.ACTION_DONE"

        fun start(context: Context) {
            logI("MainActivity.start")
            val intent = Intent(context, MainActivity::class.java)
            // NEW_TASK lets callers start this activity from a context that is not an activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }

        fun installFailed(context: Context, error: String) {
            logW("installFailed")
            val intent = Intent(INTENT_INSTALL)
            intent.action = ACTION_INSTALL_FAILED
            intent.putExtra(EXTRA_ERROR, error)
            context.sendBroadcast(intent)
        }

        fun installDone(context: Context) {
            logI("installDone")
            val intent = Intent(INTENT_INSTALL)
            intent.action = ACTION_INSTALL_DONE
            context.sendBroadcast(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        logI("onCreate")

        val layoutManager = GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false)

        // Each grid click is routed through onItemClicked.
        adapter = ShopListAdapter(this) { onItemClicked(it) }
        (findViewById(R.id.recycler_view) as RecyclerView).adapter = adapter
        (findViewById(R.id.recycler_view) as RecyclerView).layoutManager = layoutManager

        (findViewById(R.id.settings_button) as TextView).setOnClickListener { invokeSettings() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        logI("onActivityResult $requestCode $resultCode")
        // If the helper is null, ?: false yields false, so super still receives the result; the
        // same happens when the helper does not claim the request code.
        if (!(iabHelper?.handleActivityResult(requestCode, resultCode, data) ?: false)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    override fun onStart() {
        super.onStart()
        logI("onStart")
        // Items are loaded only after billing setup succeeds, because loadSkuDetails needs a ready
        // helper.
        initBilling()
    }

    override fun onStop() {
        logI("onStop")
        // The load is cancelled before the helper is disposed, since the background loadSkuDetails
        // call uses iabHelper.
        loadSubscription?.unsubscribe()
        loadSubscription = null
        // An exception from dispose is logged and dropped, so super.onStop always runs.
        try {
            iabHelper?.dispose()
            iabHelper = null
        } catch (ex: Exception) {
            logW("Ignored: $ex")
        }

        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        logI("onResume")

        val filter = IntentFilter()
        filter.addAction(ACTION_INSTALL_DONE)
        filter.addAction(ACTION_INSTALL_FAILED)
        registerReceiver(downloadStateReceiver, filter)
    }

    override fun onPause() {
        logI("onPause")
        unregisterReceiver(downloadStateReceiver)
        super.onPause()
    }

    private fun refreshList() {
        // Works on the Brand objects the adapter already holds and mutates them in place; if
        // adapter is null, the list is empty and nothing changes.
        val brands: List<Brand> = adapter?.brands ?: listOf()
        updatePackState(brands)
        adapter?.notifyDataSetChanged()
    }

    private fun initBilling() {
        iabHelper = IabHelper(this, publicKey)
        iabHelper?.enableDebugLogging(false);

        iabHelper?.startSetup(object : IabHelper.OnIabSetupFinishedListener {
            override fun onIabSetupFinished(result: IabResult) {
                if (result.isSuccess) {
                    loadItems()
                } else {
                    fatal("Problem setting up in-app billing: " + result.message);
                }
            }
        });
    }

    private fun loadItems() {
        // flatMap wraps the blocking loadSkuDetails in fromCallable, so it runs on the same io
        // thread as the product fetch.
        val observable = ProductListService.getProducts(this)
            .flatMap { result ->
                Observable.fromCallable {
                    loadSkuDetails(result.results)
                }
            }

        loadSubscription = observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(observer)
    }

    private fun updatePackState(brands: List<Brand>) {
        // What is installed
        val installed = Settings.with(this).installedPacks.map{ it.id }.toSet();
        // Downloading packs
        val dwlds = getDownloading();

        // Example: installed {"a"} and downloading {"b"} give brand a installed=true,
        // downloading=false, and brand b installed=false, downloading=true.
        for (brand in brands) {
            brand.installed = installed.contains(brand.id)
            brand.downloading = dwlds.contains(brand.id)
        }
    }

    private fun getDownloading() : Set<String> {
        val result = HashSet<String>()
        val dMgr = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // An unfiltered query, so every download row the cursor returns is checked.
        val query = DownloadManager.Query()

        val settings = Settings.with(this)

        // use closes the cursor even if reading a row throws.
        dMgr.query(query).use { cursor ->
            while (cursor.moveToNext()) {
                val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                val id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID))

                // Only paused, running and pending downloads count; successful or failed rows add
                // nothing.
                when (status) {
                    DownloadManager.STATUS_PAUSED,
                    DownloadManager.STATUS_RUNNING,
                    DownloadManager.STATUS_PENDING -> {
                        // Maps the DownloadManager id back to the brand id stored by
                        // installFromUrl; ids with no stored mapping come back null or empty and
                        // are skipped.
                        val brandId = settings.getDownload(id)
                        if (!brandId.isNullOrEmpty())
                            result.add(brandId)
                    }
                }
            }
        }

        return result
    }

    /**
     * Called on the io thread from loadItems and blocks on the inventory query; any exception it
     * throws reaches observer.onError.
     */
    fun loadSkuDetails(products: List<BrandmojiProduct>): List<Brand> {
        // Get details from Google server
        val prods = products.filter {
            // Keeps products active for this platform that have a non-empty id; associateBy keeps
            // the last product for a duplicate id.
            it.activeDroid && !it.droidProductId.isNullOrEmpty()
        }.associateBy { it.droidProductId }
        // The ids come out in the map's insertion order, which sets the display order of the
        // brands.
        val droidIds = prods.values.map { it.droidProductId }

        // A null result, including when onStop has already nulled the helper, becomes an exception
        // that fails the whole load.
        val res = iabHelper?.queryInventory(true, droidIds) ?: throw Exception("Billing failed: queryInventory returned null")

        val brands: MutableList<Brand> = mutableListOf()

        for (id in droidIds) {
            // A SKU the store returned no details for is left out of the list entirely.
            val skuInfo = res.getSkuDetails(id) ?: continue
            val product = prods[id] ?: continue
            // A non-null purchase means the pack is owned; its JSON becomes purchaseInfo, which
            // makes a click install instead of buy.
            val purchase = res.getPurchase(id)

            // Color.parseColor throws IllegalArgumentException on an unparseable color string,
            // which fails the whole list.
            val brand = Brand(id,
                product.name,
                skuInfo.price,
                Color.parseColor(product.bgr_color),
                Color.parseColor(product.text_color),
                product.logo.url,
                purchase?.originalJson)
            brands.add(brand)
        }
        return brands
    }

    private fun invokeSettings() {
        val intent = Intent();
        intent.setClass(this, SettingsActivity::class.java)
        startActivity(intent)
    }

    /**
     * Unlike error, this dialog's OK button finishes the activity.
     */
    private fun fatal(text: String) {
        logW("fatal: $text")
        // Skips the dialog on a finishing or destroyed activity; isDestroyed exists only from API
        // 17, and && binds tighter than ||.
        if (isFinishing
            || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
            && isDestroyed) {
            return;
        }

        AlertDialog.Builder(this)
            .setMessage(text)
            .setNeutralButton("OK", { dialog: DialogInterface?, which: Int -> finish() })
            .create()
            .show()
    }

    private fun error(text: String) {
        logW("error: $text")
        if (isFinishing
            || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
            && isDestroyed)
            return;

        AlertDialog.Builder(this)
            .setMessage(text)
            .setNeutralButton("OK", null)
            .create()
            .show()
    }

    /**
     * Saves the download id against the brand id so getDownloading can report this pack, then
     * refreshList marks it as downloading.
     */
    private fun installFromUrl(brand: Brand, url: String) {
        logW("installing zip from $url")
        val downloadMgr = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val uri = Uri.parse(url)
        val request = DownloadManager.Request(uri)
        request.setDescription(brand.name)
        request.setTitle("Downloading...")
        // Keeps the pack download out of the system Downloads UI.
        request.setVisibleInDownloadsUi(false)

        val id = downloadMgr.enqueue(request)
        Settings.with(this).setDownload(id, brand.id)

        refreshList();
    }

    private fun installItem(brand: Brand) {
        (findViewById(R.id.recycler_progress) as FrameLayout).visibility = View.VISIBLE

        // The first element of the returned list is taken as the download URL; any failure hides
        // the spinner and shows a retry message.
        PurchaseCheckService.getLink(this, brand)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( { result ->
                (findViewById(R.id.recycler_progress) as FrameLayout).visibility = View.GONE
                installFromUrl(brand, result[0])
            }, {
                (findViewById(R.id.recycler_progress) as FrameLayout).visibility = View.GONE
                error("Sorry, pack install failed, please check your internet connection and try again\n" +
                        "Error: " + it.message)
            })
    }

    /**
     * The purchase result comes back through onActivityResult, where
     * iabHelper.handleActivityResult invokes the listener below.
     */
    private fun purchaseItem(brand: Brand) {
        (findViewById(R.id.recycler_progress) as FrameLayout).visibility = View.VISIBLE

        // The purchase is null when the flow fails
        val purchaseFinishedListener = IabHelper.OnIabPurchaseFinishedListener { result, purchase ->
            (findViewById(R.id.recycler_progress) as FrameLayout).visibility = View.GONE
            if (result.isFailure) {
                error("Purchase failed: " + result.message);
            } else {
                // Storing the purchase JSON makes later clicks take the install path instead of
                // buying again.
                brand.purchaseInfo = purchase.originalJson
                (findViewById(R.id.recycler_view) as RecyclerView).adapter.notifyDataSetChanged() // Refresh UI
                // A successful purchase goes straight on to fetching the download link.
                installItem(brand)
            }
        }

        // An exception from launching the flow is only logged and reported to Crashlytics.
        try {
            val payload = "payload"
            iabHelper?.launchPurchaseFlow(this, brand.id, BILLING_CODE, purchaseFinishedListener, payload)
        } catch (ex : Exception) {
            logW("launchPurchaseFlow failed: $ex")
            Crashlytics.logException(ex)
        }
    }

    /**
     * The order of checks matters: installed shows help, downloading ignores the click, owned
     * installs, and anything else is offered for purchase.
     */
    private fun onItemClicked(brand: Brand) {
        if (brand.installed) {
            showHelpDialog()
            return
        }

        // Ignoring clicks while a download is active prevents enqueuing the same pack twice.
        if (brand.downloading)
            return

        if (brand.purchaseInfo != null) {
            installItem(brand)
        } else {
            purchaseItem(brand)
        }

        return
    }

    private fun showHelpDialog() {
        AlertDialog.Builder(this)
            .setMessage("This pack is installed. To use it, open the keyboard in any app, tap the packs button and pick a sticker.")
            .setNeutralButton("OK", null)
            .create()
            .show()
    }
}
