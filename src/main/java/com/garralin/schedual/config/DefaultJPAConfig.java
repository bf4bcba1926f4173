package com.garralin.schedual.config;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Repositories and entities are picked up from any dao or domain package under com.garralin.
 */
@Configuration
@EnableJpaRepositories("com.garralin.**.dao")
@EntityScan(basePackages = {"com.garralin.**.domain"})
public class DefaultJPAConfig {
}
