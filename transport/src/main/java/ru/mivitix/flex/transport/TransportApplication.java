/*
 * Starts the Spring application and, while its bean is initialized, lays out the absolute paths on
 * disk that the claim code reads.
 */
package ru.mivitix.flex.transport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.PostConstruct;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the transport node: every part under ru.mivitix, its JPA entities and repositories, and
 * the scheduled jobs.
 */
@SpringBootApplication(scanBasePackages = "ru.mivitix")
@EntityScan("ru.mivitix")
@EnableJpaRepositories("ru.mivitix")
@EnableScheduling
public class TransportApplication {

    /**
     * Each name is both the classpath resource under templates/ and the file name written under
     * /templates.
     */
    private static final String[] CLAIM_TEMPLATES = {"ClaimStatementTemplate.xlsx", "ClaimResolutionTemplate.xlsx"};

    public static void main(String[] args) {
        SpringApplication.run(TransportApplication.class, args);
    }

    /**
     * Makes the claim file root /tk_ext and puts the claim templates at /templates, the
     * file-system paths where the claim services open them.
     */
    @PostConstruct
    void prepareFileSystem() throws IOException {
        // This succeeds when /tk_ext already exists, and it needs write permission at the
        // file-system root.
        Files.createDirectories(Paths.get("/tk_ext"));
        for (String name : CLAIM_TEMPLATES) {
            Path target = Paths.get("/templates", name);
            // A template already on disk is kept, so it is copied only on the first start and
            // later edits to it survive restarts.
            if (!Files.exists(target)) {
                Files.createDirectories(target.getParent());
                // A name missing from the classpath gives a null stream, on which Files.copy
                // throws and start-up fails.
                try (InputStream template = getClass().getClassLoader().getResourceAsStream("templates/" + name)) {
                    Files.copy(template, target);
                }
            }
        }
    }
}
