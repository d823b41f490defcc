package nl.solleria.jimbo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import nl.solleria.jimbo.route.R;

/**
 * The README's start command (mvn -q test -Dtest=AppStart): starts the stand-in server, opens the app
 * from its launcher activity the way a new user would, follows the screens it opens, prints what each
 * shows and saves it under target/screens/. A start, not a test: surefire's normal run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        // The app is meant to talk to this local server during the run.
        System.out.println("Stand-in server on http://localhost:" + StandIn.server().getPort() + "/");
        // The intent of the activity the manifest marks as launcher.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = open(intent);
        show(activity, "1-" + activity.getClass().getSimpleName());
        // The splash hands over when its time is up and the services are done.
        Intent next = waitForNext(activity, 30_000);
        if (next == null) {
            System.out.println("The launcher activity opened no other screen within 30 s.");
            return;
        }
        activity = open(next);
        // Gives loads started on creation two seconds to arrive before the capture.
        run(2_000);
        show(activity, "2-" + activity.getClass().getSimpleName());

        // The tabs are only on screens with the list/map pager.
        View tabs = activity.findViewById(R.id.listMapTabLayout);
        if (tabs != null) {
            ((android.support.v4.view.ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
            run(1_000);
            show(activity, "3-" + activity.getClass().getSimpleName() + "-map");
            ((android.support.v4.view.ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(0);
        }
        View sortFilter = activity.findViewById(R.id.routesSortFilter);
        if (sortFilter != null) {
            // Forced visible so that the capture shows it.
            sortFilter.setVisibility(View.VISIBLE);
            run(500);
            show(activity, "4-" + activity.getClass().getSimpleName() + "-sort-filter");
        }
    }

    static Activity open(Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent);
        // setup takes the activity through create, start, resume and making it visible.
        return controller.setup().get();
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The intent must name its component.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper and lets background threads work for the given real time. */
    static void run(long millis) {
        // The wait uses the wall clock, not the looper's clock. Each pass moves the paused main
        // looper 50 ms and gives background threads 50 ms of real time, so run(2_000) makes about
        // 40 passes.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A final idle runs whatever is due at the end.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent waitForNext(Activity activity, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            run(100);
            // Reading the next started activity takes it, so each started screen is returned once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    static void show(Activity activity, String name) {
        System.out.println("== " + activity.getClass().getName() + " -> " + Screenshots.save(activity, name));
        printTexts(activity.getWindow().getDecorView(), "  ");
    }

    static void printTexts(View view, String indent) {
        // Only what is on the screen: the pager keeps its other page laid out beside it.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are printed depth first with the same indent, so the output is a flat
                // list.
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
