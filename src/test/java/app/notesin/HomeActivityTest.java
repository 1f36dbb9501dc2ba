package app.notesin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void menuOpensVoiceTypingThemesAndChatBuddy() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        home.findViewById(R.id.lloVoiceTyping).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.lloChangeTheme).performClick();
        assertEquals(SelectThemeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.lloChatBuddy).performClick();
        assertEquals(FloatingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
