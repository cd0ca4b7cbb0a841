/*
 * Startup action that StartupTask runs in ascending weight order.
 */
package ru.mivitix.fabric.connector;

public interface StartupStep extends Runnable {

    int getWeight();

}
