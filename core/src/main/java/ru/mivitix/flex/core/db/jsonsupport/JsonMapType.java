/*
 * Variant of PGJsonObject that reports Object as the Java class of its mapped values.
 */
package ru.mivitix.flex.core.db.jsonsupport;

public class JsonMapType extends PGJsonObject {

    @Override
    public Class returnedClass() {
        return Object.class;
    }
}
