/*
 * Names the two GOST signature variants that select the signing algorithm URI.
 */
package ru.mivitix.flex.core.signature;

public enum Gost {
    g2001,
    g2012
}
