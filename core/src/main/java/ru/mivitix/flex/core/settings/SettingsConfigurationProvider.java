/*
 * Exposes Apache Commons Configuration settings read from the APPLICATION_SETTINGS table through
 * the injected DataSource. The bean method supplies the "flex" configuration unless another
 * Configuration bean already exists, and the public overload builds a view for any other
 * configuration name.
 */
package ru.mivitix.flex.core.settings;

import javax.sql.DataSource;

import org.apache.commons.configuration2.DatabaseConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SettingsConfigurationProvider {
    private final DataSource dataSource;

	public SettingsConfigurationProvider(DataSource dataSource) {
        this.dataSource = dataSource;
    }
	
	@Bean
	@ConditionalOnMissingBean	
	public org.apache.commons.configuration2.Configuration getSettings(){
		return getSettings("flex");
	}

	/**
	 * Each call creates a new DatabaseConfiguration that reads only rows whose confName equals
	 * configurationName.
	 */
	public org.apache.commons.configuration2.Configuration getSettings(String configurationName){
		DatabaseConfiguration config = new DatabaseConfiguration();
		config.setDataSource(this.dataSource);
		config.setKeyColumn("key");
		config.setConfigurationNameColumn("confName");
		config.setValueColumn("value");
		config.setTable("APPLICATION_SETTINGS");
		config.setConfigurationName(configurationName);
		// Typed getters for an absent key throw rather than return null.
		config.setThrowExceptionOnMissing(true);

		return config;
	}
}
