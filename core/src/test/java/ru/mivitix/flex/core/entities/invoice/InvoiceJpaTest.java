/*
 * Defines a meta-annotation that runs a test as a Data JPA slice over the invoice entities and
 * repositories only. It uses a real local PostgreSQL database, with the JSON dialect and a schema
 * made for the run. Hibernate creates the tables when the context starts and drops them when it
 * closes.
 */
package ru.mivitix.flex.core.entities.invoice;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.boot.test.autoconfigure.orm.jpa.DataJpaTest;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestPropertySource;

/**
 * A test with JPA over the invoice entities alone, against the security_test database. Hibernate
 * makes and drops their tables in the schema core_test, apart from the program's schema.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@DataJpaTest
@AutoConfigureTestDatabase(replace = AutoConfigureTestDatabase.Replace.NONE)
@ContextConfiguration(classes = InvoiceJpaTest.Configuration.class)
@TestPropertySource(properties = {
        "spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/security_test?currentSchema=core_test",
        "spring.datasource.username=postgres",
        "spring.jpa.database-platform=ru.mivitix.flex.core.db.jsonsupport.JsonPostgreSQLDialect",
        "spring.jpa.hibernate.ddl-auto=create-drop",
        "spring.jpa.properties.hibernate.default_schema=core_test",
        "spring.jpa.properties.hibernate.hbm2ddl.create_namespaces=true"})
public @interface InvoiceJpaTest {

    // Scanning from Invoice's package limits entities and repositories to that package and its
    // subpackages.
    @SpringBootConfiguration
    @EntityScan(basePackageClasses = Invoice.class)
    @EnableJpaRepositories(basePackageClasses = Invoice.class)
    class Configuration {
    }
}
