/*
 * Builds the GraphQL schema from the classpath schema file together with every resolver and scalar
 * bean. It then registers a servlet that runs that schema and a filter that keeps one
 * EntityManager open for each request. The schema must build before the servlet bean can exist, so
 * a mapping error stops startup instead of failing a query.
 */
package ru.mivitix.flex.core.graphql;

import com.coxautodev.graphql.tools.GraphQLResolver;
import com.coxautodev.graphql.tools.ObjectMapperConfigurer;
import com.coxautodev.graphql.tools.SchemaParser;
import com.coxautodev.graphql.tools.SchemaParserOptions;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import graphql.schema.GraphQLScalarType;
import graphql.schema.GraphQLSchema;
import graphql.servlet.SimpleGraphQLHttpServlet;

import java.util.List;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.jpa.support.OpenEntityManagerInViewFilter;

/**
 * Serves GraphQL at /graphql as the graphql-java-tools Spring Boot starter does: the schema file
 * joined with every GraphQLResolver and GraphQLScalarType bean, behind graphql-java-servlet.
 */
@Configuration
public class GraphQLConfiguration {

    /**
     * Read from the classpath; renaming or moving the file breaks schema parsing at startup.
     */
    private static final String SCHEMA_FILE = "graphql/schema.graphqls";
    private static final String MAPPING = "/graphql/*";

    /**
     * Fails at start when a schema field has no matching resolver method or property. Resolver
     * arguments pass through Jackson, which needs java.time support for LocalDate values, written
     * as "yyyy-MM-dd" text for the input classes' converters.
     */
    @Bean
    public GraphQLSchema graphQLSchema(List<GraphQLResolver<?>> resolvers, List<GraphQLScalarType> scalars) {
        // The configurer changes the mapper that graphql-java-tools uses to convert arguments.
        // Without JavaTimeModule, LocalDate cannot be converted at all. With timestamps left on, a
        // LocalDate would be written as an array such as [2024,1,5] instead of the text the
        // converters parse.
        SchemaParserOptions options = SchemaParserOptions.newOptions()
                .objectMapperConfigurer((ObjectMapperConfigurer) (mapper, context) -> mapper
                        .registerModule(new JavaTimeModule())
                        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS))
                .build();
        // The scalars are passed as an array because the builder takes varargs; an empty list adds
        // no custom scalars.
        return SchemaParser.newParser()
                .file(SCHEMA_FILE)
                .resolvers(resolvers)
                .scalars(scalars.toArray(new GraphQLScalarType[0]))
                .options(options)
                .build()
                .makeExecutableSchema();
    }

    @Bean
    public ServletRegistrationBean<SimpleGraphQLHttpServlet> graphQLServlet(GraphQLSchema graphQLSchema) {
        // The servlet wraps the schema bean, so every request runs against the single schema built
        // at startup.
        return new ServletRegistrationBean<>(SimpleGraphQLHttpServlet.newBuilder(graphQLSchema).build(), MAPPING);
    }

    /**
     * Fields are resolved after the resolvers' repository calls return, so lazy associations and
     * getOne references need an EntityManager open for the whole request. This filter takes the
     * place of Spring MVC's open-in-view interceptor, so it covers every request.
     */
    @Bean
    public FilterRegistrationBean<OpenEntityManagerInViewFilter> graphQLEntityManagerFilter() {
        FilterRegistrationBean<OpenEntityManagerInViewFilter> registration =
                new FilterRegistrationBean<>(new OpenEntityManagerInViewFilter());
        registration.addUrlPatterns("/*");
        return registration;
    }
}
