package com.bravotix.benben;

import android.app.Activity;

import com.bravotix.benben.ui.login.LoginActivity;
import com.bravotix.benben.ui.main.GuideActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the stand-in server, then the manifest's launcher as on a fresh install, following each screen
 * it reaches and writing it to target/screens/. Run with: mvn -B test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {
    @Test
    public void start() throws Exception {
        Activity main = launch();
        screenshot(main, "1-consent");
        click(main, R.id.dlg_permission_sure);
        Activity guide = next(GuideActivity.class);
        screenshot(guide, "2-guide");
        click(guide, R.id.guide_skip);
        Activity login = next(LoginActivity.class);
        screenshot(login, "3-login");
    }
}
