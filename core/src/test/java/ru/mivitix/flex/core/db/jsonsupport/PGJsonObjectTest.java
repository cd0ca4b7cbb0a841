/*
 * Runs a FileSignature through its own Hibernate type using mocked JDBC objects. The JSON that
 * nullSafeSet binds is captured and then returned by a mocked ResultSet to nullSafeGet. The test
 * compares the result field by field and through the type's equals.
 */
package ru.mivitix.flex.core.db.jsonsupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import ru.mivitix.flex.core.signature.FileSignature;

/**
 * A signature column (FileSignature as its own Hibernate type) stores the value as JSON and reads
 * back an equal value, so a loaded row is not taken for a changed one.
 */
class PGJsonObjectTest {

    @Test
    void signatureColumnReadsBackWhatItStores() throws Exception {
        FileSignature type = new FileSignature();
        FileSignature value = new FileSignature("data", new Date(1709633730000L), "ab12", "sig", "InsuranceMSP");
        PreparedStatement statement = mock(PreparedStatement.class);
        // Binds at index 1; the verify below also requires Types.OTHER, the JDBC type used for the
        // JSON column.
        type.nullSafeSet(statement, value, 1, null);
        ArgumentCaptor<Object> json = ArgumentCaptor.forClass(Object.class);
        verify(statement).setObject(eq(1), json.capture(), eq(Types.OTHER));

        ResultSet resultSet = mock(ResultSet.class);
        // Only the captured text is fed back, so the read sees exactly what was written.
        when(resultSet.getString("bill_signature")).thenReturn((String) json.getValue());
        FileSignature read = (FileSignature) type.nullSafeGet(resultSet, new String[]{"bill_signature"}, null, null);

        assertEquals("InsuranceMSP", read.getMsp());
        assertEquals(value.getSignDateTime(), read.getSignDateTime());
        // Equal content must compare equal; otherwise each loaded row would look changed.
        assertTrue(type.equals(value, read));
        read.setSignature("other");
        // Changing only the signature must make the values unequal.
        assertFalse(type.equals(value, read));
    }
}
