package ixvitor.spring.jpa

import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Configuration

/**
 * Component scan registers PersistenceMetadata from this package.
 */
@Configuration
@ComponentScan
class IxvitorSpringJpaConfiguration
