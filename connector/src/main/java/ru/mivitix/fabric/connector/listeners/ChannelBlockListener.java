/*
 * Joins the SDK block callback with a channel-name lookup in one type.
 */
package ru.mivitix.fabric.connector.listeners;

import org.hyperledger.fabric.sdk.BlockListener;

public interface ChannelBlockListener extends BlockListener, ChannelListener {
}
