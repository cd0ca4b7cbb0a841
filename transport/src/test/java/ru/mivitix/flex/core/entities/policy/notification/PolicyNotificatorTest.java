/*
 * Commits insurance chaincode events through FABRIC and waits for the callback receiver to log the
 * body it was posted. It then checks that the preceding log line from the same thread names the
 * expected receiver. DEBUG is turned on for CallbackTestController for the duration of the test,
 * and the level is reset to null in finally, so the change is removed even if an assertion fails.
 */
package ru.mivitix.flex.core.entities.policy.notification;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import ru.mivitix.flex.transport.NodeTest;
import stubs.fabric.FabricStandIn.Reply;

/**
 * The insurance chaincode's policy events reach NEW_POLICY_CALLBACK_URL and
 * SIGNED_POLICY_CALLBACK_URL, here the program's own /api/test-callback receiver, which logs the
 * bodies it gets.
 */
@ExtendWith(OutputCaptureExtension.class)
class PolicyNotificatorTest extends NodeTest {

    @Test
    void policyEventsArePostedToTheirCallbacks(CapturedOutput output) throws Exception {
        LoggingSystem logging = LoggingSystem.get(getClass().getClassLoader());
        logging.setLogLevel(CallbackTestController.class.getName(), LogLevel.DEBUG);
        try {
            assertPosted(output, "NewInsurancePolicy", "newPolicy");
            assertPosted(output, "InsurancePolicySigned", "signedPolicy");
        } finally {
            logging.setLogLevel(CallbackTestController.class.getName(), null);
        }
    }

    private void assertPosted(CapturedOutput output, String event, String receiver) throws Exception {
        // A random policyUID makes the body unique, so the wait and the search below match only
        // this event.
        String body = "{\"policyUID\":\"" + UUID.randomUUID() + "\"}";
        FABRIC.commit(DATA_CHANNEL, "insurance", new Reply().event(event, body));
        // Polls up to 200 times at 100 ms, about 20 seconds, and stops as soon as the body is
        // logged.
        for (int i = 0; i < 200 && !output.getOut().contains("body: " + body); i++) {
            Thread.sleep(100);
        }
        // The receiver logs its name, then the body, on one request thread.
        List<String> lines = Arrays.asList(output.getOut().split("\\R"));
        // Finds the log line ending in this body and fails with "<event> not posted" if there is
        // none.
        int at = lines.indexOf(lines.stream().filter(line -> line.endsWith("body: " + body)).findFirst()
                .orElseThrow(() -> new AssertionError(event + " not posted")));
        // Keeps the first bracketed token of the line, such as "[exec-3]", as the thread name.
        String thread = lines.get(at).replaceAll(".*?(\\[[^\\]]+\\]).*", "$1");
        // Walks back to the nearest earlier line from the same thread, skipping lines logged by
        // other threads in between.
        int previous = at - 1;
        while (!lines.get(previous).contains(thread)) {
            previous--;
        }
        // That line must end with ": " followed by the receiver name, for example ": newPolicy".
        assertTrue(lines.get(previous).endsWith(": " + receiver), lines.get(previous));
    }
}
