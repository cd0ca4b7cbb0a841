/*
 * Combines the SDK chaincode event callback with channel names and two regex patterns, one for
 * chaincode ids and one for event names.
 */
package ru.mivitix.fabric.connector.listeners;

import java.util.regex.Pattern;

import org.hyperledger.fabric.sdk.ChaincodeEventListener;

public interface ChannelChaincodeEventListener extends ChaincodeEventListener, ChannelListener {
    Pattern getChaincodeIdPattern();
    Pattern getEventNamePattern();
}
