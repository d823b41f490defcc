/*
 * Exercises each control on the example screen under Robolectric. These are the image slider and
 * the crossfade with their timer threads, the high-quality image view, the HTML template view, the
 * dismissable hint and both state switchers. Before each test, a blank 40×30 PNG is written to the
 * cache directory for the slider's file image. The static helpers screen, waitFor, touch and tap
 * are shared with MapOverlaysTest. waitFor advances the main looper while also sleeping in real
 * time.
 */
package nl.solleria.jimbo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import nl.solleria.android.widgets.CrossfadeView;
import nl.solleria.android.widgets.HiQImageView;
import nl.solleria.android.widgets.HtmlTemplateView;
import nl.solleria.android.widgets.ImageSlideView;
import nl.solleria.android.widgets.R;
import nl.solleria.jimbo.widget.StateSwitcher;

/**
 * The library's controls on the README's example screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @BeforeClass
    public static void startServer() {
        StandIn.server();
    }

    /** The photo the example screen shows from a file. */
    @Before
    public void takePhoto() throws Exception {
        // ControlsExampleActivity lists cacheDir/foto.png among its images, so the file must exist
        // before the screen is built.
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), "foto.png"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static ControlsExampleActivity screen() {
        // setup drives the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(ControlsExampleActivity.class).setup().get();
    }

    /** Runs the main looper (and real time, for timers and background loads) until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        // The limit is 10 s of wall-clock time. The condition is tried first, so one that already
        // holds returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Each pass moves the looper's clock 50 ms and then sleeps 20 ms, so real threads such
            // as timers and image loads also make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A finger put down at (x, y) in the view, moved to (toX, y) and lifted. */
    static void touch(View view, float x, float y, float toX) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Sends five moves 20 ms apart, each a fifth of the way along. For example, from x 90 to x
        // 10 it moves through 74, 58, 42, 26 and 10. When toX equals x no move is sent, leaving a
        // plain press and lift.
        for (int step = 1; step <= 5; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            float at = x + (toX - x) * step / 5;
            if (at != x) {
                view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, at, y, 0));
            }
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, y, 0));
    }

    static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling past the double-tap timeout keeps a following tap from being joined with this one
        // into a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    /**
     * Returns true only when the pager has at least one child and every child image has a
     * drawable. Every child must be an ImageView or the cast fails.
     */
    private static boolean allShown(ViewGroup pager) {
        for (int n = 0; n < pager.getChildCount(); n++) {
            if (((ImageView) pager.getChildAt(n)).getDrawable() == null) {
                return false;
            }
        }
        return pager.getChildCount() > 0;
    }

    @Test
    public void imageSlideViewPagesThroughAssetResourceAndFileImagesAndReportsATap() throws Exception {
        ControlsExampleActivity screen = screen();
        ImageSlideView slides = (ImageSlideView) screen.findViewById(R.id.imageSlide);
        List<Integer> taps = new ArrayList<>();
        slides.setOnSingleTapListener(taps::add);
        ViewPager pager = (ViewPager) slides.findViewById(R.id.imagePager);
        // A count of 3 means all three URIs are in the adapter. allShown covers only the pages the
        // pager has built so far.
        waitFor("the first two pages", () -> pager.getAdapter().getCount() == 3 && allShown(pager));
        assertEquals(View.VISIBLE, slides.findViewById(R.id.pageIndicator).getVisibility());
        Screenshots.save(screen, "controls_example");

        int width = slides.getWidth();
        // A right-to-left swipe across 80% of the width moves one page forward.
        touch(slides, width * 0.9f, 20, width * 0.1f);
        // Robolectric draws no frames, so the pager's settling scroll is stepped as a frame would.
        waitFor("the pager to settle on the second page", () -> {
            pager.computeScroll();
            return pager.getScrollX() == pager.getWidth();
        });
        // No settling wait is needed here: the current item is already 2 as soon as the second
        // swipe ends.
        touch(slides, width * 0.9f, 20, width * 0.1f);
        assertEquals(2, pager.getCurrentItem());
        waitFor("the last two pages", () -> allShown(pager));

        // A tap in the middle reports the current page index, 2.
        tap(slides, width / 2f, 20);
        assertEquals(Arrays.asList(2), taps);
    }

    @Test
    public void imageSlideViewShowsOnlyANewSetOfImages() {
        ControlsExampleActivity screen = screen();
        ImageSlideView slides = (ImageSlideView) screen.findViewById(R.id.imageSlide);
        ViewPager pager = (ViewPager) slides.findViewById(R.id.imagePager);
        waitFor("the first images", () -> pager.getAdapter().getCount() == 3 && allShown(pager));
        // The old children are kept so the wait can require both pages to be new views, not the
        // old views refilled.
        List<View> first = Arrays.asList(pager.getChildAt(0), pager.getChildAt(1));
        slides.setImages(Arrays.asList("asset://icon/museum.png", "res://" + R.drawable.zoomin));
        slides.requestLayout();
        waitFor("the new images", () -> pager.getAdapter().getCount() == 2 && allShown(pager)
                && !first.contains(pager.getChildAt(0)) && !first.contains(pager.getChildAt(1)));
    }

    /**
     * Returns the live threads whose names start with "Timer-", the prefix java.util.Timer gives
     * its threads. Threads in except are left out so timers from earlier tests do not count.
     */
    private static List<Thread> timers(List<Thread> except) {
        List<Thread> timers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && thread.isAlive() && !except.contains(thread)) {
                timers.add(thread);
            }
        }
        return timers;
    }

    @Test
    public void slideAndCrossfadeTimersEndWhenTheControlsLeaveTheScreenAndRunAgainWhenBack() {
        List<Thread> before = timers(new ArrayList<>());
        ActivityController<ControlsExampleActivity> controller = Robolectric.buildActivity(ControlsExampleActivity.class).setup();
        // Two new timers are expected: one for the slide view and one for the crossfade.
        waitFor("the slide and crossfade timers", () -> timers(before).size() == 2);
        View slides = controller.get().findViewById(R.id.imageSlide);
        ViewGroup parent = (ViewGroup) slides.getParent();
        int at = parent.indexOfChild(slides);
        // Detaching only the slide view ends one timer. Adding it back at its old index starts it
        // again.
        parent.removeView(slides);
        waitFor("the slide timer to end", () -> timers(before).size() == 1);
        parent.addView(slides, at);
        waitFor("the slide timer to run again", () -> timers(before).size() == 2);
        controller.pause().stop().destroy();
        waitFor("both timers to end", () -> timers(before).isEmpty());
    }

    @Test
    public void crossfadeViewFadesBetweenItsChildrenOnItsTimer() {
        ControlsExampleActivity screen = screen();
        CrossfadeView crossfade = (CrossfadeView) screen.findViewById(R.id.crossfade);
        View first = crossfade.getChildAt(0);
        View second = crossfade.getChildAt(1);
        // The first wait sees first fully hidden and second fully shown, and the second wait sees
        // the reverse. Together they show the fade running both ways.
        waitFor("first faded out", () -> first.getAlpha() == 0f && second.getAlpha() == 1f);
        waitFor("second faded out", () -> first.getAlpha() == 1f && second.getAlpha() == 0f);
    }

    @Test
    public void hiQImageViewShowsItsImage() {
        HiQImageView image = (HiQImageView) screen().findViewById(R.id.hiqImage);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());
        assertEquals(48, bitmap.getWidth());
    }

    @Test
    public void htmlTemplateViewFillsItsTemplate() throws Exception {
        HtmlTemplateView view = (HtmlTemplateView) screen().findViewById(R.id.htmlTemplate);
        view.bindToTemplate("controls_example").set("title", "Welkom in de duinen");
        view.show();
        String url = shadowOf(view.getWebView()).getLastLoadedUrl();
        String html = new String(Files.readAllBytes(new File(url.substring("file://".length())).toPath()), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<h3>Welkom in de duinen</h3>"));
    }

    @Test
    public void htmlTemplateAndHiQImageViewsMadeInCodeShowTheirContent() throws Exception {
        ControlsExampleActivity screen = screen();
        HtmlTemplateView view = new HtmlTemplateView(screen);
        view.bindToTemplate("controls_example").set("title", "Gemaakt in code");
        view.show();
        String url = shadowOf(view.getWebView()).getLastLoadedUrl();
        assertTrue(new String(Files.readAllBytes(new File(url.substring("file://".length())).toPath()), StandardCharsets.UTF_8)
                .contains("<h3>Gemaakt in code</h3>"));

        HiQImageView image = new HiQImageView(screen);
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        image.setImageBitmap(bitmap);
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(image);
        // assertSame checks that the view keeps the very bitmap it was given.
        assertSame(bitmap, ((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    /** Keeps whether a WebView last turned remote debugging on. */
    @Implements(WebView.class)
    public static class DebuggingShadow extends ShadowWebView {
        /**
         * Holds the last value passed to the static setter while this shadow is installed, and
         * stays null if it was never called.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggingShadow.class)
    public void htmlTemplateViewLeavesRemoteDebuggingOffInTheReleaseBuild() {
        // Building the screen alone must leave debugging explicitly false, not merely unset.
        screen();
        assertEquals(Boolean.FALSE, DebuggingShadow.debugging);
    }

    @Test
    public void dismissableViewDismissesOnATapAndShowsAgain() {
        View hint = screen().findViewById(R.id.hint);
        // One second of looper time after the tap, the hint is gone. show(true) followed by
        // another second brings it back fully opaque.
        tap(hint, 10, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, hint.getVisibility());
        ((nl.solleria.android.view.DismissableView) hint).show(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(1f, hint.getAlpha(), 0f);
    }

    @Test
    public void buttonSwitcherShowsTheSpotListWithDistancesAndTabSwitcherReportsItsTab() {
        ControlsExampleActivity screen = screen();
        ViewGroup buttons = (ViewGroup) screen.findViewById(R.id.buttonSwitcher);
        ((ToggleButton) buttons.getChildAt(1)).performClick();
        assertEquals(1, ((StateSwitcher) buttons).getState());
        assertFalse(((ToggleButton) buttons.getChildAt(0)).isChecked());
        ListView list = (ListView) screen.findViewById(R.id.spotList);
        waitFor("the spot list", () -> list.getChildCount() > 0);
        assertEquals("Visitor centre De Zandwaaier (2.1 km)", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals(5, list.getAdapter().getCount());

        StateSwitcher tabs = (StateSwitcher) screen.findViewById(R.id.tabSwitcher);
        List<Integer> states = new ArrayList<>();
        tabs.addStateListener((view, state) -> states.add(state));
        TabLayout tabLayout = (TabLayout) tabs.getChildAt(0);
        ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(Arrays.asList(1), states);
    }
}
