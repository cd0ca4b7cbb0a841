/*
 * A Fabric User whose MSP id, enrollment secret and enrollment are read from a SampleStore when it
 * is built and are written back by saveState. Values set through the setters stay in memory until
 * saveState is called. Every key is prefixed with the org and the name, so the users of all
 * organizations share one file.
 */
package ru.mivitix.fabric.connector.samples;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.Collections;
import java.util.Set;

import org.hyperledger.fabric.sdk.Enrollment;
import org.hyperledger.fabric.sdk.User;

/**
 * A CA user of one organization whose secret, MSP id and enrollment are kept in a
 * {@link SampleStore}. It is registered once it has an enrollment secret and enrolled once it
 * has an enrollment.
 */
public class SampleUser implements User {

    private final String name;
    private final String org;
    private final SampleStore store;
    private String mspId;
    private String enrollmentSecret;
    private Enrollment enrollment;

    SampleUser(String name, String org, SampleStore store) {
        this.name = name;
        this.org = org;
        this.store = store;
        this.mspId = store.getValue(key("mspId"));
        this.enrollmentSecret = store.getValue(key("enrollmentSecret"));
        String savedEnrollment = store.getValue(key("enrollment"));
        if (savedEnrollment != null) {
            // The enrollment is kept as Base64 text of the Java-serialized Enrollment; text that
            // cannot be deserialized makes the constructor, and so SampleStore.getMember, throw
            // IllegalStateException.
            try (ObjectInputStream input = new ObjectInputStream(
                    new ByteArrayInputStream(Base64.getDecoder().decode(savedEnrollment)))) {
                this.enrollment = (Enrollment) input.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Saved enrollment of " + name + " can't be read", e);
            }
        }
    }

    private String key(String field) {
        // For org Org1 and user admin, key("enrollment") gives user.Org1.admin.enrollment.
        return "user." + org + "." + name + "." + field;
    }

    /**
     * Writes the secret, MSP id and enrollment of this user to the store.
     */
    public void saveState() {
        store.setValue(key("mspId"), mspId);
        store.setValue(key("enrollmentSecret"), enrollmentSecret);
        String savedEnrollment = null;
        if (enrollment != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream output = new ObjectOutputStream(bytes)) {
                output.writeObject(enrollment);
            } catch (IOException e) {
                throw new IllegalStateException("Enrollment of " + name + " can't be saved", e);
            }
            // Base64 turns the serialized bytes into text that a properties file can hold; the
            // constructor reverses both steps.
            savedEnrollment = Base64.getEncoder().encodeToString(bytes.toByteArray());
        }
        store.setValue(key("enrollment"), savedEnrollment);
    }

    public boolean isRegistered() {
        // An empty secret counts as not registered, as does no secret at all.
        return enrollmentSecret != null && !enrollmentSecret.isEmpty();
    }

    public boolean isEnrolled() {
        return enrollment != null;
    }

    public String getEnrollmentSecret() {
        return enrollmentSecret;
    }

    public void setEnrollmentSecret(String enrollmentSecret) {
        this.enrollmentSecret = enrollmentSecret;
    }

    public void setEnrollment(Enrollment enrollment) {
        this.enrollment = enrollment;
    }

    public void setMspId(String mspId) {
        this.mspId = mspId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Set<String> getRoles() {
        return Collections.emptySet();
    }

    @Override
    public String getAccount() {
        return null;
    }

    @Override
    public String getAffiliation() {
        // The affiliation is the org name the store was given, not a value read from the CA.
        return org;
    }

    @Override
    public Enrollment getEnrollment() {
        return enrollment;
    }

    @Override
    public String getMspId() {
        return mspId;
    }
}
