/*
 * Maps a Java object to one PostgreSQL json column by turning it into JSON text with a shared
 * Jackson ObjectMapper and back. Reading, writing, copying, equality, hashing and the second-level
 * cache form all go through the same toJson and fromJson pair, so they agree with each other. The
 * target class is whatever returnedClass() gives.
 */
package ru.mivitix.flex.core.db.jsonsupport;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

/**
 * Hibernate type that stores a value as one PostgreSQL json column, written and read with Jackson.
 * The value's class is returnedClass(): by default the subclass itself, so a class such as
 * FileSignature is both the column type and the value. Subclasses that bind another class
 * override returnedClass().
 * Jackson sees isMutable() as a property "mutable", which subclasses read from JSON ignore.
 */
public class PGJsonObject implements UserType {

    /**
     * One mapper for all subclasses, with Jackson's default settings.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public int[] sqlTypes() {
        // JsonPostgreSQLDialect maps JAVA_OBJECT to json.
        return new int[]{Types.JAVA_OBJECT};
    }

    @Override
    public Class returnedClass() {
        return getClass();
    }

    /**
     * Two values are equal when they give the same JSON, so a value whose class does not override
     * equals is not seen as dirty after a load.
     */
    @Override
    public boolean equals(Object x, Object y) throws HibernateException {
        if (x == y) {
            return true;
        }
        if (x == null || y == null) {
            return false;
        }
        return toJson(x).equals(toJson(y));
    }

    @Override
    public int hashCode(Object x) throws HibernateException {
        // Uses the same JSON as equals, so values that are equal here also hash alike.
        return toJson(x).hashCode();
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner) throws HibernateException, SQLException {
        // names[0] is the one column this type maps; SQL NULL gives a null value.
        String json = rs.getString(names[0]);
        return json == null ? null : fromJson(json);
    }

    /**
     * The JSON text is sent as Types.OTHER, so PostgreSQL casts it to the json column type.
     */
    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session) throws HibernateException, SQLException {
        if (value == null) {
            st.setNull(index, Types.OTHER);
        } else {
            // toJson runs before the bind, so a value Jackson cannot write fails with
            // HibernateException and nothing is bound.
            st.setObject(index, toJson(value), Types.OTHER);
        }
    }

    /**
     * A copy made through JSON, so later changes to the value do not reach the copy.
     */
    @Override
    public Object deepCopy(Object value) throws HibernateException {
        // A round trip through JSON keeps only what Jackson writes and reads; fields it skips are
        // not copied.
        return value == null ? null : fromJson(toJson(value));
    }

    @Override
    public boolean isMutable() {
        return true;
    }

    @Override
    public Serializable disassemble(Object value) throws HibernateException {
        // The cached form is the JSON String, which is Serializable; assemble reads it back into
        // returnedClass().
        return value == null ? null : toJson(value);
    }

    @Override
    public Object assemble(Serializable cached, Object owner) throws HibernateException {
        return cached == null ? null : fromJson((String) cached);
    }

    @Override
    public Object replace(Object original, Object target, Object owner) throws HibernateException {
        // target is not written into; Hibernate gets a fresh copy of original instead.
        return deepCopy(original);
    }

    private String toJson(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // Jackson errors become HibernateException naming the class, so callers see one
            // exception type for both reads and writes.
            throw new HibernateException("Cannot write " + returnedClass().getName() + " as JSON", e);
        }
    }

    private Object fromJson(String json) {
        try {
            return objectMapper.readValue(json, returnedClass());
        } catch (IOException e) {
            throw new HibernateException("Cannot read " + returnedClass().getName() + " from JSON", e);
        }
    }
}
