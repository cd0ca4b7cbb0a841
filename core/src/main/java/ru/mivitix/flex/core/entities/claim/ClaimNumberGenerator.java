/*
 * Builds claim numbers from the current time in milliseconds, prefixed by the caller's prefix or
 * the default one.
 */
package ru.mivitix.flex.core.entities.claim;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Сервис генерации номеров заявок
 *
 */
@Service
@Scope("singleton")
public class ClaimNumberGenerator {
    private static long lastNum;
    private StringBuilder sb;

    private static final String PREFIX = "ПР-";
    private static final int START_INDEX = 0;

    @PostConstruct
    private void init() {
        lastNum = 0;
        sb = new StringBuilder();
    }

    public synchronized String generateNumber(String prefix) {
        long num;
        // Spins while the clock still equals the last issued value, so calls within one
        // millisecond get distinct numbers; a lastNum of 0 means none was issued yet.
        do {
            num = System.currentTimeMillis();
        } while (lastNum != 0 && lastNum == num);
        lastNum = num;

        // A null prefix falls back to PREFIX, so a clock value of 12345 gives "ПР-12345".
        return (prefix == null ? PREFIX : prefix) +
                getSubNum(num, START_INDEX);
    }

    private String getSubNum(long num, int startIndex) {
        sb.setLength(0);
        sb.append(num);
        return sb.substring(startIndex);
    }
}
