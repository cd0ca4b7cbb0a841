/*
 * Reports a set of channel names, and the lookup may throw any checked exception.
 */
package ru.mivitix.fabric.connector.listeners;

import java.util.Set;

public interface ChannelListener {
    Set<String> getChannelNames() throws Exception;
}
