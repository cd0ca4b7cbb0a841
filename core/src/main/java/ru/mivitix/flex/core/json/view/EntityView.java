/*
 * Empty nested marker classes; FrontendFull is a subtype of Frontend.
 */
package ru.mivitix.flex.core.json.view;

public class EntityView {

    public static class Frontend {
    }

    public static class FrontendFull extends Frontend {
    }

    public static class Blockchain {
    }

}
