/*
 * Checks that a first start routes from the launcher screen to the login screen and that its login
 * field, password field and sign-in button are shown.
 */
package org.dorbezo.ismc.presentation;

import static org.junit.Assert.assertTrue;

import org.dorbezo.ismc.R;
import org.junit.Test;
import org.robolectric.Robolectric;

import testing.AppTest;

public class ApplicationActivityTest extends AppTest {

    @Test
    public void firstStartOpensTheLoginScreen() {
        ApplicationActivity start = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        // Right after setup, the launcher is already finishing, because it hands over to the login
        // screen.
        assertTrue(start.isFinishing());
        LoginActivity login = follow(start, LoginActivity.class);
        for (int id : new int[]{R.id.user_claims_login, R.id.user_claims_password, R.id.signin_button}) {
            assertTrue(login.findViewById(id).isShown());
        }
    }
}
