package ixvitor.spring.hibernate

import ixvitor.spring.jpa.IxvitorSpringJpaConfiguration
import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import

/**
 * Component scan registers SessionAspect and SessionExecutor from this package; the JPA
 * configuration is imported alongside.
 */
@Configuration
@ComponentScan
@Import( IxvitorSpringJpaConfiguration::class )
class IxvitorSpringHibernateConfiguration
