/*
 * Walks StartupScreen's tutorial and its setup steps under Robolectric. step() reduces the screen
 * to the picture's resource name, the next button's label and the name of its background colour,
 * so each assert names one screen. The first test moves through every kind of input the tutorial
 * uses (next, prev, a tap area, a swipe and a scroll) and checks that the step survives recreate.
 * The second enters at ComboOn through saved state and drives the enable, select and shop hand-off
 * by changing the shadow InputMethodManager and Settings.Secure, then regaining window focus.
 */
package com.privavo.brandmoji

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.View
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import com.privavo.brandmoji.data.Settings
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.smc.inputmethod.indic.LatinIME
import org.smc.inputmethod.indic.R
import org.smc.inputmethod.indic.settings.SettingsActivity

@RunWith(RobolectricTestRunner::class)
class StartupScreenTest {

    @Before
    fun setUp() {
        // Settings.instance is static, so clearing it makes finishedTutorial start unset in each
        // test.
        Settings.instance = null
    }

    /**
     * When the next button is hidden, the result is only the picture name and "-". A background
     * that isn't a ColorDrawable, or matches no listed colour, gives "null" as the colour name.
     */
    private fun step(screen: StartupScreen): String {
        val next = screen.findViewById<Button>(R.id.next_screen_button)
        val picture = shadowOf(screen.findViewById<ImageView>(R.id.tutorial_background).drawable).createdFromResId
        val color = (next.background as? ColorDrawable)?.color
        val colorName = listOf(R.color.colorPrimaryGreen, R.color.colorPrimaryTeal, R.color.colorPrimaryMagenta,
            R.color.colorPrimaryPine, R.color.colorPrimaryMoss, R.color.colorPrimarySea, R.color.colorPrimaryLime)
            .firstOrNull { ContextCompat.getColor(screen, it) == color }?.let { screen.resources.getResourceEntryName(it) }
        return if (next.visibility == View.VISIBLE) "${screen.resources.getResourceEntryName(picture)} ${next.text} $colorName"
        else "${screen.resources.getResourceEntryName(picture)} -"
    }

    @Test
    fun tutorialWalksTheStepsAndKeepsTheStepOnRecreate() {
        val controller = Robolectric.buildActivity(StartupScreen::class.java).setup()
        var screen = controller.get()
        // The lambda reads screen each time it runs, so after screen is reassigned it acts on the
        // new activity.
        val next = { screen.findViewById<Button>(R.id.next_screen_button).performClick() }
        assertEquals("screen_1 Let's Go! colorPrimaryGreen", step(screen))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.prev_screen_button).visibility)
        next()
        assertEquals("screen_2 No way!!! Show me!!! colorPrimaryTeal", step(screen))
        screen.findViewById<View>(R.id.prev_screen_button).performClick()
        assertEquals("screen_1 Let's Go! colorPrimaryGreen", step(screen))
        // Two presses from screen 1 pass through 2 and land on 3.
        next(); next()
        assertEquals("screen_3 Awesome! Tell me more! colorPrimaryGreen", step(screen))
        next()
        assertEquals("screen_4 -", step(screen))
        // Screen 4 has no next button, so only the tap area moves it on to 5.
        screen.findViewById<View>(R.id.tap_area_button).performClick()
        assertEquals("screen_5 -", step(screen))
        val pager = screen.findViewById<ViewPager>(R.id.screen_swipe_pager)
        // The looper is idled before dragging, so the pager has run its pending work. A negative
        // drag offset pulls toward the next page, and the test expects screen 6.
        shadowOf(Looper.getMainLooper()).idle()
        pager.beginFakeDrag()
        pager.fakeDragBy(-50f)
        pager.endFakeDrag()
        assertEquals("screen_6 OK! Got it! colorPrimaryMagenta", step(screen))
        next()
        assertEquals("screen_7 -", step(screen))
        shadowOf(Looper.getMainLooper()).idle()
        val scrollView = screen.findViewById<ScrollView>(R.id.screen_scroll_view)
        // Only a scroll moves screen 7 on; the call below delivers the change to the listener that
        // is expected to show screen 8.
        scrollView.scrollTo(0, 100)
        assertEquals(100, scrollView.scrollY)
        // The next frame tells the scroll listeners; Robolectric draws no frames.
        ReflectionHelpers.callInstanceMethod<Any>(scrollView.viewTreeObserver, "dispatchOnScrollChanged")
        assertEquals("screen_8 Got it! What's next? colorPrimaryPine", step(screen))
        next()
        assertEquals("screen_9 So what does it do? colorPrimaryMoss", step(screen))
        next()
        assertEquals("screen_10 And when it's ON? colorPrimarySea", step(screen))
        next()
        assertEquals("screen_11 That's easy! What now? colorPrimaryLime", step(screen))

        // recreate saves instance state and builds a new activity, so screen must be fetched
        // again. The step must come back from the saved state.
        controller.recreate()
        screen = controller.get()
        assertEquals("screen_11 That's easy! What now? colorPrimaryLime", step(screen))
    }

    @Test
    fun setupEnablesThenSelectsTheKeyboardAndOpensTheShop() {
        val saved = Bundle()
        // SAVED_STEP holds the enum ordinal, so this enters the flow at ComboOn without walking
        // the tutorial.
        saved.putInt("SAVED_STEP", StartupScreen.TutorialState.ComboOn.ordinal)
        val controller = Robolectric.buildActivity(StartupScreen::class.java).setup(saved)
        val screen = controller.get()
        val next = screen.findViewById<Button>(R.id.next_screen_button)
        // At ComboOn, next marks the tutorial finished and relabels the button with the first
        // setup action.
        next.performClick()
        assertTrue(Settings.with(screen).finishedTutorial)
        assertEquals(screen.getString(R.string.setup_step1_action), next.text.toString())

        next.performClick()
        assertEquals(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(screen).nextStartedActivity.action)
        val imm = screen.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val keyboard = InputMethodInfo(screen.packageName, LatinIME::class.java.name, "Keyboard", SettingsActivity::class.java.name)
        shadowOf(imm).setEnabledInputMethodInfoList(listOf(keyboard))
        // With the keyboard now in the enabled list, 200 ms of looper time must be enough for the
        // screen to notice and start itself again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(StartupScreen::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        // Regaining focus is when the screen re-reads the setup state; it should now offer the
        // second action.
        controller.windowFocusChanged(true)
        assertEquals(screen.getString(R.string.setup_step2_action), next.text.toString())

        next.performClick()
        // Once this keyboard's id is the default input method and focus returns, the screen must
        // open the shop and finish.
        android.provider.Settings.Secure.putString(screen.contentResolver, android.provider.Settings.Secure.DEFAULT_INPUT_METHOD, keyboard.id)
        controller.windowFocusChanged(true)
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        assertTrue(screen.isFinishing)

        // A later launch skips the finished tutorial to the step that still applies.
        shadowOf(imm).setEnabledInputMethodInfoList(listOf())
        // finishedTutorial is still stored and the keyboard is no longer enabled, so a new screen
        // should open on the first setup action.
        val later = Robolectric.buildActivity(StartupScreen::class.java).setup().get()
        assertEquals(screen.getString(R.string.setup_step1_action), later.findViewById<Button>(R.id.next_screen_button).text.toString())
    }
}
