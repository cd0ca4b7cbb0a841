/*
 * Runs every StartupStep bean once during this bean's initialization, in ascending order of
 * weight.
 */
package ru.mivitix.fabric.connector;

import java.util.Comparator;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StartupTask {

    private static final Logger logger = LoggerFactory.getLogger(StartupTask.class);

    private List<StartupStep> startupSteps;

    /**
     * Spring calls the setter before this method, so the steps are already sorted; a step that
     * throws stops the remaining ones.
     */
    @PostConstruct
    void postConstruct() {
        if(startupSteps != null) {
            for(StartupStep step: startupSteps) {
                logger.info(String.format("Running startup step #%d", step.getWeight()));
                step.run();
            }
        }
    }

    @Autowired(required = false)
    public void setStartupSteps(List<StartupStep> startupSteps) {
        // Sorts the injected list in place; List.sort is stable, so equal weights keep Spring's
        // injection order.
        startupSteps.sort(Comparator.comparingInt(StartupStep::getWeight));
        this.startupSteps = startupSteps;
    }

}
