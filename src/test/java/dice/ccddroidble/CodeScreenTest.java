package dice.ccddroidble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import dice.ccddroidble.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CodeScreenTest {

    @Before
    public void startApp() throws Exception {
        Ui.startApp();
    }

    @Test
    public void builtInCodeOpensMainScreenAndAnotherCodeIsRefused() {
        Activity code = Ui.launch();
        EditText input = code.findViewById(R.id.inputCode);

        input.setText("1111");
        Ui.waitUntil("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(code.getString(R.string.wrong_code), ShadowToast.getTextOfLatestToast());
        assertFalse(code.isFinishing());
        assertNull(shadowOf(code).getNextStartedActivity());

        input.setText("0820");
        Activity main = Ui.next(code);
        assertTrue(main instanceof MainActivity);
        assertTrue(code.isFinishing());
    }
}
