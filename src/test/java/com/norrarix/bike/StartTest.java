/*
 * Checks what Main shows at launch. With no user it passes on to Login; with a signed-in user it
 * shows the empty view until bikes exist, then lists them.
 */
package com.norrarix.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.norrarix.bike.activities.Login;
import com.norrarix.bike.activities.Main;
import com.norrarix.bike.data.User;
import com.norrarix.bike.utils.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        TestSupport.phoneReady();
    }

    @Test
    public void launchWithoutUserOpensLogin() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertTrue(TestSupport.next(main) instanceof Login);
    }

    @Test
    public void signedInUserSeesBikesOrEmptyView() throws Exception {
        User user = TestSupport.signedIn("rider@example.com");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ListView list = main.findViewById(R.id.unitList);
        assertEquals(View.VISIBLE, main.findViewById(R.id.noItem).getVisibility());

        // Bikes saved after Main started are only listed once the reload broadcast is sent.
        TestSupport.bike(user, "B1a", "Road", 2);
        TestSupport.bike(user, "B1b", "City", 2);
        Application.sendIntent(new Intent("com.norrarix.bike.reload"));
        // Polls for up to ten seconds until the adapter holds both rows, since the reload finishes
        // after the broadcast returns.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);

        assertEquals(2, list.getAdapter().getCount());
        // The empty view is made INVISIBLE, not GONE, once rows exist.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.noItem).getVisibility());
    }
}
