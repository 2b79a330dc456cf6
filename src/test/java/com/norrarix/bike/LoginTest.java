/*
 * Signs in against a local BackendServer started for each test and checks the screens and stored
 * state that follow. A new user goes from Login to Main, then to the terms screen TC, and back to
 * an empty Main once the terms are agreed. A wrong password and a malformed address are both
 * refused with a toast. setUp prepares the phone and starts the backend, and tearDown stops it.
 */
package com.norrarix.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.norrarix.bike.activities.Login;
import com.norrarix.bike.activities.Main;
import com.norrarix.bike.activities.TC;
import com.norrarix.bike.data.User;
import com.norrarix.bike.utils.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        TestSupport.phoneReady();
        backend = TestSupport.backend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Starts Login through TestSupport.signIn with the two values and returns the activity.
     */
    private Login signIn(String email, String password) {
        return TestSupport.signIn(email, password).get();
    }

    @Test
    public void newUserSignsInAgreesAndSeesTheEmptyList() throws Exception {
        Login login = signIn("anna@example.com", "secret1");
        // The test waits until Login is finishing before following it to Main.
        TestSupport.waitFor(login::isFinishing);

        Main main = TestSupport.next(login);
        assertEquals("anna@example.com", User.getCurrentUser().email);
        // The user's bikeID is expected in the app preferences under the email followed by BIKEID.
        assertEquals(User.getCurrentUser().bikeID,
                Application.getAppPreferences().getString("anna@example.com" + "BIKEID", null));
        TC terms = TestSupport.next(main);
        terms.findViewById(R.id.tcAgree).performClick();

        Main list = TestSupport.next(terms);
        // Agreeing stores true under the email followed by TCAGREEMENT and leads to Main, which
        // shows the noItem view for a user with no bikes.
        assertTrue(Application.getAppPreferences().getBoolean("anna@example.comTCAGREEMENT", false));
        assertEquals(View.VISIBLE, list.findViewById(R.id.noItem).getVisibility());
    }

    @Test
    public void wrongPasswordAndInvalidEmailAreRefused() throws Exception {
        Login first = signIn("anna@example.com", "secret1");
        TestSupport.waitFor(first::isFinishing);
        // After a successful sign-in the local user is deactivated, so the next attempt is a new
        // sign-in for the same account.
        User.getCurrentUser().deactivate();

        Login again = signIn("anna@example.com", "wrong");
        // The refusal comes back as a toast, so the test waits until one has been shown.
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
        assertNull(User.getCurrentUser());
        assertTrue(!again.isFinishing());

        // A malformed address is expected to be refused at once, with no wait, and no User row is
        // created for it.
        Login invalid = signIn("anna@", "secret1");
        assertEquals(invalid.getString(R.string.msg_invalidEmail), ShadowToast.getTextOfLatestToast());
        assertNull(User.getOneBy("email", "anna@"));
    }
}
