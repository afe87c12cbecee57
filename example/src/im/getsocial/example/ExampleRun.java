/*
 * Drives ExampleActivity under Robolectric as one test. It registers the launcher entries the
 * badge code looks for, builds the activity (which starts the server and the SDK) and waits for
 * the WAMP client to connect. It then opens each screen in turn, and screen() saves and prints it
 * before dismissing its dialog, so the next screen's dialog becomes the latest one. Every wait
 * goes through idleUntil, which advances the main looper's clock and fails after ten seconds of
 * wall time.
 */
package im.getsocial.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import im.getsocial.sdk.core.UI.components.MultiTextView;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the example host under Robolectric (mvn -B test -Dtest=ExampleRun): opens each screen,
 * writes it to target/example/NAME.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {
    /**
     * A relative path, so the PNGs land under the working directory's target folder.
     */
    private static final File OUT = new File("target/example");

    @Test
    public void run() throws IOException, InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Registered up front; the setBadge call at the end of the run needs these package-manager
        // entries to find a launcher and a receiver.
        registerLauncher(app);
        ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Screens are opened only after the WAMP client reports a connection, so their first loads
        // go over a live connection.
        idleUntil(() -> GSWAMPClient.getInstance().isConnected());
        OUT.mkdirs();

        host.openChatList();
        screen("chat-list", null);
        // The chat is opened with user u1002, and screen() sends the given text and waits until it
        // appears among the screen's texts.
        host.openChat("u1002");
        screen("chat", "Hello Bob, from the example");
        host.openFollowing();
        screen("following", null);
        host.openComments("a2001");
        screen("comments", null);

        host.setBadge(3);
        // Only broadcasts carrying a "count" extra are printed; any other broadcast recorded
        // during the run is skipped.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.hasExtra("count")) {
                System.out.println("badge: " + sent.getAction() + " count=" + sent.getIntExtra("count", -1));
            }
        }
    }

    /**
     * Waits for the newest dialog and its list rows, sends the message if one is given (typed into
     * the screen's input and sent from the keyboard), then writes its picture and prints its texts.
     */
    private static void screen(String name, String message) throws IOException, InterruptedException {
        // The isShowing check stops the previous screen's dismissed dialog, which may still be the
        // latest one, from passing the wait.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View decor = dialog.getWindow().getDecorView();
        // A screen without a ListView passes at once; one with a list waits until the list has at
        // least one child view.
        idleUntil(() -> !(find(decor, ListView.class) instanceof ListView) || ((ListView) find(decor, ListView.class)).getChildCount() > 0);
        if (message != null) {
            EditText input = (EditText) find(decor, EditText.class);
            input.setText(message);
            // Sent through the editor action, as the keyboard's send key would; the wait after it
            // then needs the text to appear somewhere in the view tree.
            input.onEditorAction(EditorInfo.IME_ACTION_SEND);
            idleUntil(() -> texts(decor, new ArrayList<>()).contains(message));
        }
        // Images come on other threads in real time and are handed over after a delay on the clock:
        // let both run for a while.
        for (int i = 0; i < 40; i++) {
            // Together, the 40 passes move the looper clock 4 seconds and let about 2 seconds of
            // real time pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // createBitmap throws on a zero width or height, so this relies on the decor view having
        // been laid out during the idling above.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(OUT, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (" + file + ")");
        for (String text : texts(decor, new ArrayList<>())) {
            System.out.println("  " + text);
        }
        // Dismissed so that the next screen() call cannot match this dialog as the showing one.
        dialog.dismiss();
    }

    /** The texts the view tree shows, top to bottom (an empty input's hint). */
    private static List<String> texts(View view, List<String> texts) {
        // A MultiTextView is read first, and a TextView then overrides it: its text, or its hint
        // when the text is empty, so an empty input contributes its placeholder.
        CharSequence text = view instanceof MultiTextView ? ((MultiTextView) view).getText() : null;
        if (view instanceof TextView) {
            text = ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : ((TextView) view).getHint();
        }
        // Views that are not shown are not added, and their children are still visited but, lying
        // under a hidden view, are not shown either.
        if (text != null && text.length() > 0 && view.isShown()) {
            texts.add(text.toString());
        }
        // Depth-first, with a parent before its children in child order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    /**
     * Returns the first view of the given type in depth-first pre-order, the root included, or
     * null when there is none.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The device's part for the badge: a launcher ShortcutBadger knows is HOME, and the app's own launcher entry. */
    private static void registerLauncher(Application app) {
        // The app's own activity gets a MAIN/LAUNCHER filter so its launcher entry resolves. The
        // other package's activity gets MAIN/HOME/DEFAULT so it resolves as the home app. Its
        // receiver gets the counter-changed action so a badge broadcast has a target.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName own = new ComponentName(app, ExampleActivity.class);
        packages.addActivityIfNotPresent(own);
        packages.addIntentFilterForActivity(own, filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER));
        ComponentName launcher = new ComponentName("com.anddoes.launcher", "com.anddoes.launcher.Launcher");
        packages.addActivityIfNotPresent(launcher);
        packages.addIntentFilterForActivity(launcher, filter(Intent.ACTION_MAIN, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT));
        ComponentName receiver = new ComponentName("com.anddoes.launcher", "com.anddoes.launcher.CounterReceiver");
        packages.addReceiverIfNotPresent(receiver);
        packages.addIntentFilterForReceiver(receiver, filter("com.anddoes.launcher.COUNTER_CHANGED"));
    }

    private static IntentFilter filter(String action, String... categories) {
        IntentFilter filter = new IntentFilter(action);
        for (String category : categories) {
            filter.addCategory(category);
        }
        return filter;
    }

    private static void idleUntil(BooleanSupplier condition) {
        // Ten seconds of wall time; each round advances the looper clock by 100 ms, so the
        // simulated time that passes is bounded only by how fast the rounds run.
        long deadline = System.currentTimeMillis() + 10000;
        // The condition is tested before any idling, so a condition that already holds returns
        // without moving the clock.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
