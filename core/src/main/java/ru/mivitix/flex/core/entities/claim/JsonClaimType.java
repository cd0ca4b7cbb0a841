/*
 * Ties the PGJsonObject JSON support to Claim by reporting Claim.class as the returned class.
 */
package ru.mivitix.flex.core.entities.claim;

import ru.mivitix.flex.core.db.jsonsupport.PGJsonObject;

public class JsonClaimType extends PGJsonObject {
    @Override
    public Class returnedClass() { return Claim.class; }
}
