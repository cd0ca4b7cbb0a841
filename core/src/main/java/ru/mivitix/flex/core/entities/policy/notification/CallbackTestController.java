/*
 * Answers JSON POSTs on two test endpoints, /api/test-callback/new-policy and
 * /api/test-callback/signed-policy, by logging the raw body at debug level and replying HTTP 200
 * with a ResponseBody of true and null; the body is neither checked nor stored.
 */
package ru.mivitix.flex.core.entities.policy.notification;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.mivitix.flex.core.ResponseBody;

@RestController
@RequestMapping("/api/test-callback")
public class CallbackTestController {

    private static final Log log = LogFactory.getLog(CallbackTestController.class);

    @PostMapping(value = "/new-policy", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity newPolicy(@RequestBody String body) {
        log.debug("newPolicy");
        log.debug("body: " + body);
        return ResponseEntity.ok().body(new ResponseBody(true, null));
    }

    @PostMapping(value = "/signed-policy", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity signedPolicy(@RequestBody String body) {
        log.debug("signedPolicy");
        log.debug("body: " + body);
        return ResponseEntity.ok().body(new ResponseBody(true, null));
    }
}
