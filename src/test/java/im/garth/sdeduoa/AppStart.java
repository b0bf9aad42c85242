/*
 * Runs one JUnit test that opens the app from its launcher intent, follows each screen it starts,
 * and prints the visible texts of the last screen and of any dialog still showing. When the
 * start.login property holds account:password, it first prints the login screen, dismisses its
 * latest alert dialog, submits the form and then prints the screen that follows.
 */
package im.garth.sdeduoa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: launches the app in Robolectric as Android does, through the manifest's launcher,
 * against the office site's stand-in, and prints what the screen shows. With
 * -Dstart.login=account:password it also logs in from the screen it opens.
 */
public class AppStart extends AppCase {

    /**
     * Can be run as a plain program: each failure prints its stack trace, and the exit code is 1
     * on failure, else 0.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        System.out.println("Office site stand-in: " + site.url());
        Activity screen = follow(launch());
        String login = System.getProperty("start.login", "");
        // Without a colon the login steps are skipped and only the first screen is printed.
        if (login.contains(":")) {
            print(screen);
            // An alert dialog must have been shown by now; it is closed before the form is filled.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            ((EditText) screen.findViewById(R.id.editAccount)).setText(login.split(":")[0]);
            ((EditText) screen.findViewById(R.id.editPassword)).setText(login.split(":")[1]);
            final Activity form = screen;
            form.findViewById(R.id.btnLogin).performClick();
            // The login reply arrives on the main looper, so the loop waits until the form starts
            // its next screen.
            idleUntil(() -> shadowOf(form).peekNextStartedActivity() != null);
            screen = follow(form);
            // Lets pending replies for the new screen land before it is printed.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        print(screen);
    }

    private static Activity follow(Activity screen) throws Exception {
        // Each started screen is opened in turn, so a launcher that forwards to another screen
        // ends on the latter.
        while (shadowOf(screen).peekNextStartedActivity() != null) {
            screen = next(screen);
        }
        return screen;
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        texts(screen.getWindow().getDecorView(), "  ");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
            texts(dialog.getWindow().getDecorView(), "    ");
        }
    }

    private static void texts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // Uses the text, else the hint in parentheses, else nothing; a view with neither isn't
            // printed.
            String text = tv.getText().length() > 0 ? tv.getText().toString() : tv.getHint() == null ? "" : "(" + tv.getHint() + ")";
            if (text.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
