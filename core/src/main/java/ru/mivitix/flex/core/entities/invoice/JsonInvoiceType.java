/*
 * Binds the PGJsonObject JSON mapping to Invoice by reporting Invoice as its returned class.
 */
package ru.mivitix.flex.core.entities.invoice;

import ru.mivitix.flex.core.db.jsonsupport.PGJsonObject;

public class JsonInvoiceType extends PGJsonObject {

    @Override
    public Class returnedClass() {
        return Invoice.class;
    }
}
