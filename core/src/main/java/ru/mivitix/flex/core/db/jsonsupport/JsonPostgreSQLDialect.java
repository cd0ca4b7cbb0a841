/*
 * Hibernate dialect for PostgreSQL 9 that also maps the JDBC JAVA_OBJECT type to the json column
 * type.
 */
package ru.mivitix.flex.core.db.jsonsupport;

import java.sql.Types;

import org.hibernate.dialect.PostgreSQL9Dialect;

public class JsonPostgreSQLDialect extends PostgreSQL9Dialect {

    public JsonPostgreSQLDialect() {
        super();
        this.registerColumnType( Types.JAVA_OBJECT, "json" );
    }
}
