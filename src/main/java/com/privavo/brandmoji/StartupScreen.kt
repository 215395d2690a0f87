/*
 * Runs an onboarding tutorial as an activity, then has the user enable and select this input
 * method, then opens MainActivity. The single field currentState drives the screen. Buttons, pager
 * drags and scrolls change it, and updateViews redraws the layout from it alone. Once Settings
 * records finishedTutorial, later launches skip the tutorial and go to the setup step worked out
 * from the system's input method state. After the user is sent to system input settings, a handler
 * polls every 200 ms and brings this activity back when the method becomes enabled. The next
 * window focus gain then works out the setup step again.
 */
package com.privavo.brandmoji

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.os.Message
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

import com.android.inputmethod.latin.utils.LeakGuardHandlerWrapper
import com.android.inputmethod.latin.utils.UncachedInputMethodManagerUtils
import com.privavo.brandmoji.data.Settings
import com.privavo.brandmoji.util.logW

import org.smc.inputmethod.indic.R

class StartupScreen : AppCompatActivity() {

    /**
     * Bundle key for currentState's ordinal. Both restore paths read it through getOrElse, so an
     * ordinal outside the enum falls back to Welcome.
     */
    private val SAVED_STEP = "SAVED_STEP"
    /**
     * Every transition assigns this field and then calls updateViews, which chooses the whole
     * layout from it.
     */
    private var currentState: TutorialState = TutorialState.Welcome

    /**
     * Created in onCreate before any state logic runs. determineSetupStepNumber uses it to cancel
     * polling, and moveNext uses it to start polling.
     */
    private var mHandler: SettingsPoolingHandler? = null
    private var mImm: InputMethodManager? = null
    /**
     * Set each time the user is sent to a system screen (input settings, the method picker, or a
     * relaunch of this activity). It is cleared on the next window focus gain, so the step is
     * worked out again exactly once per trip.
     */
    private var mNeedsToAdjustStepNumberToSystemState: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_startup)

        mImm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Must come after mImm is assigned, because the handler keeps the manager it is given
        // here.
        mHandler = SettingsPoolingHandler(this, mImm)

        // The next button and the full-screen tap area both advance. Only one of them is visible
        // in any drawn state.
        findViewById<Button>(R.id.next_screen_button).setOnClickListener { moveNext() }
        findViewById<ImageView>(R.id.prev_screen_button).setOnClickListener { moveBack() }
        findViewById<View>(R.id.tap_area_button).setOnClickListener { moveNext() }

        findViewById<ViewPager>(R.id.screen_swipe_pager).adapter = SwipePagerAdapter(this)
        findViewById<ViewPager>(R.id.screen_swipe_pager).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // A non-zero pixel offset means the user actually dragged the pager. Only the
                // first drag while in SwipeStickers advances the step; later scrolls just move the
                // caption.
                if (currentState == TutorialState.SwipeStickers && positionOffsetPixels != 0) {
                    currentState = TutorialState.SwipeStickersDone
                    updateViews()
                }
                logW("screen_swipe_pager $position $positionOffset $positionOffsetPixels")
                // Moves the caption strip in step with the pager, 200 dp per page. For example, at
                // density 2 with position 1 and offset 0.5, scrollX = 200 * 1.5 * 2 = 600 px. The
                // density comes from the system resources, not from this activity's.
                findViewById<LinearLayout>(R.id.swipe_text).scrollX = (200f * (position + positionOffset) * Resources.getSystem().displayMetrics.density).toInt()
            }
        })

        // Any scroll change on this view counts as the gesture, but only in UpDown. Every other
        // state ignores scrolling.
        findViewById<ScrollView>(R.id.screen_scroll_view).viewTreeObserver.addOnScrollChangedListener {
            if(currentState == TutorialState.UpDown) {
                currentState = TutorialState.UpDownDone
                updateViews()
            }
        }

        // A saved bundle without the key gives 0 here, which maps to Welcome.
        val savedState = savedInstanceState?.getInt(SAVED_STEP)
        if (savedState != null) {
            currentState = TutorialState.values().getOrElse(savedState) {TutorialState.Welcome}
        } else {
            val settings = Settings.with(this)
            // Returning users skip the tutorial. The early return also skips updateViews, which is
            // safe because onResume runs next and either redraws or, for TheEnd, launches the app.
            if (settings.finishedTutorial) {
                currentState = determineSetupStepNumber()
                return
            }
        }

        updateViews()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(SAVED_STEP, currentState.ordinal)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Repeats the restore done in onCreate, so the step survives even if only this callback
        // sees the bundle, and redraws at once.
        currentState = TutorialState.values().getOrElse(savedInstanceState.getInt(SAVED_STEP)) {TutorialState.Welcome}
        updateViews()
    }

    /**
     * Order matters: moveNext and moveBack step by ordinal plus or minus one, and saved state is
     * stored as the ordinal. Inserting or reordering entries changes navigation and remaps steps
     * saved earlier. Each "Done" entry directly follows the state whose gesture reaches it.
     */
    enum class TutorialState {
        Welcome,
        // tutorial 1
        SingleMessage,
        SingleMessageImage,
        TapStickers,
        // tutorial 2
        SwipeStickers,
        SwipeStickersDone,
        // tutorial 3
        UpDown,
        UpDownDone,
        // tutorial 4
        Combo,
        ComboOff,
        ComboOn,
        // enable and finish
        EnableInput,
        SelectInput,
        TheEnd,
        TheEndAndBack
    }

    /**
     * Each drawing branch sets the visibility of every overlay view (prev button, next button, tap
     * area, pager, scroll view, caption), so nothing from the previous step stays on screen. If
     * you add a view, set it in every branch.
     */
    private fun updateViews() {
        when (currentState) {
            TutorialState.Welcome -> {
                findViewById<ImageView>(R.id.tutorial_background).setImageResource(R.drawable.screen_1)
                // Welcome is the first step, so there is no back button.
                findViewById<ImageView>(R.id.prev_screen_button).visibility = View.GONE
                findViewById<Button>(R.id.next_screen_button).visibility = View.VISIBLE
                findViewById<Button>(R.id.next_screen_button).text = "Let's Go!"
                findViewById<Button>(R.id.next_screen_button).setBackgroundResource(R.color.colorPrimaryGreen)
                findViewById<View>(R.id.tap_area_button).visibility = View.GONE
                findViewById<ViewPager>(R.id.screen_swipe_pager).visibility = View.GONE
                findViewById<ScrollView>(R.id.screen_scroll_view).visibility = View.GONE
                findViewById<LinearLayout>(R.id.swipe_text).visibility = View.GONE
            }
            TutorialState.SingleMessage -> {
                findViewById<ImageView>(R.id.prev_screen_button).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.tutorial_background).setImageResource(R.drawable.screen_2)
                findViewById<Button>(R.id.next_screen_button).visibility = View.VISIBLE
                findViewById<Button>(R.id.next_screen_button).text = "No way!!! Show me!!!"
                findViewById<Button>(R.id.next_screen_button).setBackgroundResource(R.color.colorPrimaryTeal)
                findViewById<View>(R.id.tap_area_button).visibility = View.GONE
                findViewById<ViewPager>(R.id.screen_swipe_pager).visibility = View.GONE
                findViewById<ScrollView>(R.id.screen_scroll_view).visibility = View.GONE
                findViewById<LinearLayout>(R.id.swipe_text).visibility = View.GONE
            }
            TutorialState.SingleMessageImage -> {
                findViewById<ImageView>(R.id.prev_screen_button).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.tutorial_background).setImageResource(R.drawable.screen_3)
                findViewById<Button>(R.id.next_screen_button).visibility = View.VISIBLE
                findViewById<Button>(R.id.next_screen_button).text = "Awesome! Tell me more!"
                findViewById<Button>(R.id.next_screen_button).setBackgroundResource(R.color.colorPrimaryGreen)
                findViewById<View>(R.id.tap_area_button).visibility = View.GONE
                findViewById<ViewPager>(R.id.screen_swipe_pager).visibility = View.GONE
                findViewById<ScrollView>(R.id.screen_scroll_view).visibility = View.GONE
                findViewById<LinearLayout>(R.id.swipe_text).visibility = View.GONE
            }
            // The next button is hidden here, so tapping the tap area is the only way forward.
            TutorialState.TapStickers -> {
                findViewById<ImageView>(R.id.prev_screen_button).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.tutorial_background).setImageResource(R.drawable.screen_4)
                findViewById<Button>(R.id.next_screen_button).visibility = View.GONE
                findViewById<View>(R.id.tap_area_button).visibility = View.VISIBLE
                findViewById<ViewPager>(R.id.screen_swipe_pager).visibility = View.GONE
                findViewById<ScrollView>(R.id.screen_scroll_view).visibility = View.GONE
                findViewById<LinearLayout>(R.id.swipe_text).visibility = View.GONE
            }
            // With no button and no tap area, the only way forward is a drag of the pager, handled
            // in onPageScrolled.
            TutorialState.SwipeStickers -> {
                findViewById<ImageView>(R.id.prev_screen_button).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.tutorial_background).setImageResource(R.drawable.screen_5)
                findViewById<Button>(R.id.next_screen_button).visibility = View.GONE
                findViewById<View>(R.id.tap_area_button).visibility = View.GONE
                findViewById<ViewPager>(R.id.screen_swipe_pager).visibility = View.VISIBLE
                findViewById<ScrollView>(R.id.screen_scroll_view).visibility = View.GONE
                findViewById<LinearLayout>(R.id.swipe_text).visibility = View.VISIBLE
            }
            TutorialState.SwipeStickersDone -> {
                findViewById<ImageView>(R.id.prev_screen_button).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.tutorial_background).setImageResource(R.drawable.screen_6)
                findViewById<Button>(R.id.next_screen_button).visibility = View.VISIBLE
                findViewById<Button>(R.id.next_screen_button).text = "OK! Got it!"
                findViewById<Button>(R.id.next_screen_button).setBackgroundResource(R.color.colorPrimaryMagenta)
                findViewById<View>(R.id.tap_area_button).visibility = View.GONE
                // The pager stays visible after the gesture, so the user can keep swiping
                // alongside the button.
                findViewById<ViewPager>(R.id.screen_swipe_pager).visibility = View.VISIBLE
                findViewById<ScrollView>(R.id.screen_scroll_view).visibility = View.GONE
                findViewById<LinearLayout>(R.id.swipe_text).visibility = View.VISIBLE
            }
            // With no button, the only way forward is scrolling, handled by the scroll listener in
            // onCreate.
            TutorialState.UpDown -> {
                findViewById<ImageView>(R.id.prev_screen_button).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.tutorial_background).setImageResource(R.drawable.screen_7)
                findViewById<Button>(R.id.next_screen_button).visibility = View.GONE
                findViewById<View>(R.id.tap_area_button).visibility = View.GONE
                findViewById<ViewPager>(R.id.screen_swipe_pager).visibility = View.GONE
                findViewById<ScrollView>(R.id.screen_scroll_view).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.swipe_text).visibility = View.GONE
            }
            TutorialState.UpDownDone -> {
                findViewById<ImageView>(R.id.prev_screen_button).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.tutorial_background).setImageResource(R.drawable.screen_8)
                findViewById<Button>(R.id.next_screen_button).visibility = View.VISIBLE
                findViewById<Button>(R.id.next_screen_button).text = "Got it! What's next?"
                findViewById<Button>(R.id.next_screen_button).setBackgroundResource(R.color.colorPrimaryPine)
                findViewById<View>(R.id.tap_area_button).visibility = View.GONE
                findViewById<ViewPager>(R.id.screen_swipe_pager).visibility = View.GONE
                findViewById<ScrollView>(R.id.screen_scroll_view).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.swipe_text).visibility = View.GONE
            }
            TutorialState.Combo -> {
                findViewById<ImageView>(R.id.prev_screen_button).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.tutorial_background).setImageResource(R.drawable.screen_9)
                findViewById<Button>(R.id.next_screen_button).visibility = View.VISIBLE
                findViewById<Button>(R.id.next_screen_button).text = "So what does it do?"
                findViewById<Button>(R.id.next_screen_button).setBackgroundResource(R.color.colorPrimaryMoss)
                findViewById<View>(R.id.tap_area_button).visibility = View.GONE
                findViewById<ViewPager>(R.id.screen_swipe_pager).visibility = View.GONE
                findViewById<ScrollView>(R.id.screen_scroll_view).visibility = View.GONE
                findViewById<LinearLayout>(R.id.swipe_text).visibility = View.GONE
            }
            TutorialState.ComboOff -> {
                findViewById<ImageView>(R.id.prev_screen_button).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.tutorial_background).setImageResource(R.drawable.screen_10)
                findViewById<Button>(R.id.next_screen_button).visibility = View.VISIBLE
                findViewById<Button>(R.id.next_screen_button).text = "And when it's ON?"
                findViewById<Button>(R.id.next_screen_button).setBackgroundResource(R.color.colorPrimarySea)
                findViewById<View>(R.id.tap_area_button).visibility = View.GONE
                findViewById<ViewPager>(R.id.screen_swipe_pager).visibility = View.GONE
                findViewById<ScrollView>(R.id.screen_scroll_view).visibility = View.GONE
                findViewById<LinearLayout>(R.id.swipe_text).visibility = View.GONE
            }
            TutorialState.ComboOn -> {
                findViewById<ImageView>(R.id.prev_screen_button).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.tutorial_background).setImageResource(R.drawable.screen_11)
                findViewById<Button>(R.id.next_screen_button).visibility = View.VISIBLE
                findViewById<Button>(R.id.next_screen_button).text = "That's easy! What now?"
                findViewById<Button>(R.id.next_screen_button).setBackgroundResource(R.color.colorPrimaryLime)
                findViewById<View>(R.id.tap_area_button).visibility = View.GONE
                findViewById<ViewPager>(R.id.screen_swipe_pager).visibility = View.GONE
                findViewById<ScrollView>(R.id.screen_scroll_view).visibility = View.GONE
                findViewById<LinearLayout>(R.id.swipe_text).visibility = View.GONE
            }
            TutorialState.EnableInput -> {
                findViewById<ImageView>(R.id.prev_screen_button).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.tutorial_background).setImageResource(R.drawable.screen_12)
                findViewById<Button>(R.id.next_screen_button).visibility = View.VISIBLE
                // Setup steps take their button text from string resources, while tutorial steps
                // use literals.
                findViewById<Button>(R.id.next_screen_button).setText(R.string.setup_step1_action)
                findViewById<Button>(R.id.next_screen_button).setBackgroundResource(R.color.colorPrimaryGreen)
                findViewById<View>(R.id.tap_area_button).visibility = View.GONE
                findViewById<ViewPager>(R.id.screen_swipe_pager).visibility = View.GONE
                findViewById<ScrollView>(R.id.screen_scroll_view).visibility = View.GONE
                findViewById<LinearLayout>(R.id.swipe_text).visibility = View.GONE
            }
            TutorialState.SelectInput -> {
                findViewById<ImageView>(R.id.prev_screen_button).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.tutorial_background).setImageResource(R.drawable.screen_13)
                findViewById<Button>(R.id.next_screen_button).visibility = View.VISIBLE
                findViewById<Button>(R.id.next_screen_button).setText(R.string.setup_step2_action)
                findViewById<Button>(R.id.next_screen_button).setBackgroundResource(R.color.colorPrimaryMoss)
                findViewById<View>(R.id.tap_area_button).visibility = View.GONE
                findViewById<ViewPager>(R.id.screen_swipe_pager).visibility = View.GONE
                findViewById<ScrollView>(R.id.screen_scroll_view).visibility = View.GONE
                findViewById<LinearLayout>(R.id.swipe_text).visibility = View.GONE
            }
            // These two states have no layout. Drawing them leaves the activity, either opening
            // the app or just finishing.
            TutorialState.TheEnd -> invokeApp()
            TutorialState.TheEndAndBack -> finish()
        }
    }

    /**
     * Runs after onCreate, including after the early return for returning users. For every state
     * except the two end states, the screen is redrawn here.
     */
    override fun onResume() {
        super.onResume()
        when (currentState) {
            TutorialState.TheEnd -> {
                // Hide the tutorial before switching to the app
                findViewById<FrameLayout>(R.id.startup_screen_root).visibility = View.INVISIBLE
                // invokeApp also finishes this activity. The state is then set to TheEndAndBack,
                // so if the activity resumes again it finishes instead of opening the app a second
                // time.
                invokeApp()
                currentState = TutorialState.TheEndAndBack
            }
            TutorialState.TheEndAndBack -> finish()
            else -> updateViews()
        }
    }

    /**
     * Also cancels any pending poll, because once the step is worked out from the system there is
     * no need to wait for enabling. Enabled is checked before current, so a method that is neither
     * enabled nor current gives EnableInput.
     */
    private fun determineSetupStepNumber(): TutorialState {
        mHandler?.cancelPollingImeSettings()
        return when {
            !UncachedInputMethodManagerUtils.isThisImeEnabled(this, mImm) -> TutorialState.EnableInput
            !UncachedInputMethodManagerUtils.isThisImeCurrent(this, mImm) -> TutorialState.SelectInput
            else -> TutorialState.TheEnd
        }
    }

    /**
     * Focus returns when a system settings screen or picker closes. Then the system state is read
     * again, so the user lands on the step that matches what they actually did.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && mNeedsToAdjustStepNumberToSystemState) {
            mNeedsToAdjustStepNumberToSystemState = false
            currentState = determineSetupStepNumber()
            updateViews()
        }
    }

    /**
     * Called from the poll handler once the input method is enabled. SINGLE_TOP with CLEAR_TOP
     * brings the existing instance back above the settings screen instead of stacking a new one.
     * The flag makes the following focus gain work out the step again.
     */
    internal fun invokeSetupWizardOfThisIme() {
        val intent = Intent()
        intent.setClass(this, StartupScreen::class.java)
        intent.flags = (Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                or Intent.FLAG_ACTIVITY_SINGLE_TOP
                or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        mNeedsToAdjustStepNumberToSystemState = true
    }

    /**
     * ComboOn marks the tutorial finished and jumps straight to the setup step. EnableInput and
     * SelectInput leave the state alone; they open system UI and rely on onWindowFocusChanged to
     * advance. Any other state moves to the next ordinal, and anything past the last entry becomes
     * TheEnd.
     */
    private fun moveNext() {
        when (currentState) {
            TutorialState.ComboOn -> {
                Settings.with(this).finishedTutorial = true
                currentState = determineSetupStepNumber()
            }
            TutorialState.EnableInput -> {
                invokeLanguageAndInputSettings()
                // Polling starts only after the settings screen is opened, so the handler can call
                // this activity back once the method is enabled there.
                mHandler?.startPollingImeSettings()
            }
            TutorialState.SelectInput -> invokeInputMethodPicker()
            else -> currentState = TutorialState.values().getOrElse(currentState.ordinal + 1) {TutorialState.TheEnd}
        }
        // Runs even when the state did not change, which just redraws the same step.
        updateViews()
    }

    private fun moveBack() {
        // Steps back one ordinal, and from Welcome stays at Welcome. A "Done" state goes back to
        // its gesture state, and EnableInput goes back to ComboOn.
        currentState = TutorialState.values().getOrElse(currentState.ordinal - 1) {TutorialState.Welcome}
        updateViews()
    }

    /**
     * Opens MainActivity, reusing an existing instance if it is already in the task, and removes
     * this activity from the back stack.
     */
    private fun invokeApp() {
        val intent = Intent()
        intent.setClass(this, MainActivity::class.java)
        intent.flags = (Intent.FLAG_ACTIVITY_SINGLE_TOP
                or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    /**
     * Opens the system's input method settings list and marks that the step must be worked out
     * again when focus returns.
     */
    internal fun invokeLanguageAndInputSettings() {
        val intent = Intent()
        intent.action = android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        startActivity(intent)
        mNeedsToAdjustStepNumberToSystemState = true
    }

    /**
     * Shows the system picker for choosing the active input method. Closing it returns focus,
     * which works out the step again.
     */
    internal fun invokeInputMethodPicker() {
        mImm?.showInputMethodPicker()
        mNeedsToAdjustStepNumberToSystemState = true
    }

    /**
     * Backs the three-page swipe demo. Each page is a freshly created ImageView, and that view is
     * itself the page key, so isViewFromObject is a plain equality test.
     */
    private class SwipePagerAdapter(val context: Context) : PagerAdapter() {
        override fun isViewFromObject(view: View?, `object`: Any?): Boolean {
            return view == `object`
        }

        override fun getCount(): Int {
            return 3
        }

        override fun instantiateItem(container: ViewGroup?, position: Int): Any {
            val img = ImageView(context)
            // Positions outside 0 to 2 would leave the image empty, but getCount limits the pager
            // to those three.
            when (position) {
                0 -> img.setImageResource(R.drawable.swipe_left_right_1)
                1 -> img.setImageResource(R.drawable.swipe_left_right_2)
                2 -> img.setImageResource(R.drawable.swipe_left_right_3)
            }
            container?.addView(img)
            return img
        }

        override fun destroyItem(container: ViewGroup?, position: Int, `object`: Any?) {
            // The safe cast passes null when the page key is not a View.
            container?.removeView(`object` as? View)
        }
    }

    /**
     * Holds the manager separately so the poll can query input method state without reading it
     * through the activity.
     */
    private class SettingsPoolingHandler(ownerInstance: StartupScreen, private val mImmInHandler: InputMethodManager?) : LeakGuardHandlerWrapper<StartupScreen>(ownerInstance) {
        companion object {
            private val MSG_POLLING_IME_SETTINGS = 0
            private val IME_SETTINGS_POLLING_INTERVAL: Long = 200 // msec
        }

        /**
         * Each poll checks whether the method is enabled yet. If it is, the activity is brought
         * back and no new message is posted, which ends the loop. If not, another check is posted
         * 200 ms later. Nothing happens when ownerInstance is null.
         */
        override fun handleMessage(msg: Message) {
            val setupWizardActivity = ownerInstance
            if (setupWizardActivity != null && msg.what == MSG_POLLING_IME_SETTINGS) {
                if (UncachedInputMethodManagerUtils.isThisImeEnabled(setupWizardActivity, mImmInHandler)) {
                    setupWizardActivity.invokeSetupWizardOfThisIme()
                } else {
                    startPollingImeSettings()
                }
            }
        }

        /**
         * Posts one delayed check. Calling this while a check is pending adds a second one, so
         * checks can run more often than every 200 ms.
         */
        fun startPollingImeSettings() {
            sendMessageDelayed(obtainMessage(MSG_POLLING_IME_SETTINGS), IME_SETTINGS_POLLING_INTERVAL)
        }

        /**
         * Drops every pending check, which stops the loop until startPollingImeSettings is called
         * again.
         */
        fun cancelPollingImeSettings() {
            removeMessages(MSG_POLLING_IME_SETTINGS)
        }
    }
}
