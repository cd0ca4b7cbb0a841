/*
 * Supplies a Spring component for the save post-processor whose saveIfSigned does nothing, so a
 * save through the block writer ends after the repository write.
 */
package ru.mivitix.flex.core.entities.policy.distinct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultDistinctPolicySavePostProcessor implements DistinctPolicySavePostProcessor {

    public final static Log log = LogFactory.getLog(DefaultDistinctPolicySavePostProcessor.class);

    @Override
    public void saveIfSigned(DistinctPolicy policy) { }
}
