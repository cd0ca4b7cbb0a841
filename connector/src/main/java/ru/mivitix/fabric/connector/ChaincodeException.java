/*
 * Wraps a chaincode failure message and tries to read it as JSON into a ChaincodeErrorMessage
 * holding commonError and stackTrace. When parsing fails for any reason, the raw text becomes
 * commonError with an empty stack trace.
 */
package ru.mivitix.fabric.connector;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChaincodeException extends Exception {

    private static final Log log = LogFactory.getLog(ChaincodeException.class);

    public static class ChaincodeErrorMessage {
        private String commonError;
        private String stackTrace;

        /**
         * Jackson uses this no-argument constructor to build the object before setting the fields
         * through the setters.
         */
        public ChaincodeErrorMessage() {
        }

        public ChaincodeErrorMessage(String commonError) {
            this.commonError = commonError;
            stackTrace = "";
        }

        public String getCommonError() {
            return commonError;
        }

        public void setCommonError(String commonError) {
            this.commonError = commonError;
        }

        public String getStackTrace() {
            return stackTrace;
        }

        public void setStackTrace(String stackTrace) {
            this.stackTrace = stackTrace;
        }
    }

    private ChaincodeErrorMessage errorMessage;

    public ChaincodeException(String errorMessage) {
        super(errorMessage);
        try {
            // Raw newlines and tabs become the two-character escapes \n and \t so they are legal
            // inside JSON strings. An empty fieldErrors entry is removed because
            // ChaincodeErrorMessage has no such property and Jackson rejects unknown fields by
            // default.
            this.errorMessage = new ObjectMapper().readValue(errorMessage.replaceAll("\\n", "\\\\n").replaceAll("\\t", "\\\\t").replace(",\"fieldErrors\":{}", ""), ChaincodeErrorMessage.class);
        } catch (Exception e) {
            // A null message fails at replaceAll and ends here, giving a commonError of null.
            this.errorMessage = new ChaincodeErrorMessage(errorMessage);
        }
    }

    public ChaincodeErrorMessage getErrorMessage() {
        return errorMessage;
    }
}
