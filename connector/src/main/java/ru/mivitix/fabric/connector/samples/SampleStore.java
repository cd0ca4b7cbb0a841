/*
 * Persists CA user fields as key/value pairs in one properties file and hands out one cached
 * SampleUser per organization and name. Each user reads its saved fields through getValue when it
 * is built and writes them back through setValue. Every read and write reloads the whole file, and
 * the synchronized methods keep one store's writes from interleaving.
 */
package ru.mivitix.fabric.connector.samples;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the CA users of every organization in a properties file, so that a user registered and
 * enrolled once is restored from the file on the next request.
 */
public class SampleStore {

    private static final Log logger = LogFactory.getLog(SampleStore.class);

    private final File file;
    private final Map<String, SampleUser> members = new HashMap<>();

    public SampleStore(File file) {
        this.file = file;
    }

    /**
     * Returns the user of the organization, restored from the file when it was saved before.
     */
    public synchronized SampleUser getMember(String name, String org) {
        // The cache key is org.name, e.g. Org1.admin, so a user's saved fields are read from the
        // file only the first time that user is asked for.
        return members.computeIfAbsent(org + "." + name, key -> new SampleUser(name, org, this));
    }

    synchronized String getValue(String key) {
        return load().getProperty(key);
    }

    synchronized void setValue(String key, String value) {
        Properties properties = load();
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream output = new FileOutputStream(file)) {
            properties.store(output, "CA users");
        } catch (IOException e) {
            // A failed write is logged, not thrown, so the caller is not told that the value was
            // not saved.
            logger.error("Could not save " + key + " to " + file, e);
        }
    }

    private Properties load() {
        Properties properties = new Properties();
        if (file.exists()) {
            try (InputStream input = new FileInputStream(file)) {
                properties.load(input);
            } catch (IOException e) {
                logger.error("Could not read " + file, e);
            }
        }
        return properties;
    }
}
