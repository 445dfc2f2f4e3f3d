package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsThroughSoundQuestionAndIntroToTheMainMenu() throws Exception {
        Phone phone = Phone.toMainMenu("memory", true);
        assertEquals("Do you want sound?", phone.get("pendingName"));
        phone.quit();
    }
}
