/*
 * Checks the first run and the screen-closing gesture. Launching opens the main screen, which
 * starts login with a user agreement dialog. Agreeing stores a flag, so the dialog is not shown
 * again. Disagreeing finishes the login screen. A drag on the decor view closes the screen only
 * when it starts near the left edge.
 */
package im.garth.sdeduoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import im.garth.sdeduoa.ui.ActLogin;
import im.garth.sdeduoa.ui.ActMain;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppCase {

    /**
     * The launcher activity must be ActMain, and the screen it starts next is returned.
     */
    private Activity loginFromLauncher() throws Exception {
        Activity main = launch();
        assertTrue(main instanceof ActMain);
        return next(main);
    }

    @Test
    public void launcherOpensLoginWithAgreementThatIsKeptOnceAgreed() throws Exception {
        Activity login = loginFromLauncher();
        assertTrue(login instanceof ActLogin);
        AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("用户协议", org.robolectric.Shadows.shadowOf(agreement).getTitle());
        press(agreement, AlertDialog.BUTTON_POSITIVE);
        assertTrue(app().sp2boolean(Constants.SP_LOGIN_AGREEMENT, false));

        // The dialog record is cleared first, so the null check below can only pass if the second
        // launch opened no dialog at all.
        ShadowAlertDialog.reset();
        loginFromLauncher();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void disagreeingFinishesEveryTrackedScreen() throws Exception {
        Activity login = loginFromLauncher();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(login.isFinishing());
        assertFalse(app().sp2boolean(Constants.SP_LOGIN_AGREEMENT, false));
    }

    /**
     * Sends a down at fromX, moves every 40 pixels up to toX, then an up at toX, all at height
     * 300.
     */
    private static void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        for (float x = fromX; x < toX; x += 40) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, 300, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void dragFromTheLeftEdgeClosesTheScreen() {
        // The agreement flag is preset so that no dialog sits over the screen during the drags.
        app().boolean2sp(Constants.SP_LOGIN_AGREEMENT, true);
        Activity screen = start(ActLogin.class, new Intent());
        View decor = screen.getWindow().getDecorView();
        int width = decor.getWidth();
        assertTrue(width > 0);

        // A drag starting a third of the way across begins outside the 20dp edge band that
        // SwipeBackLayout tracks, so it must not finish the screen.
        drag(decor, width / 3f, width - 1);
        assertFalse(screen.isFinishing());
        // Starting at x = 2 lies inside the band, and the drag covers more than 0.3 of the width,
        // so the screen finishes.
        drag(decor, 2, width - 1);
        assertTrue(screen.isFinishing());
    }
}
