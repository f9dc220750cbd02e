package ixvitor.spring.hibernate

import ixvitor.spring.jpa.IxvitorSpringJpaConfiguration
import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.EnableAspectJAutoProxy
import org.springframework.context.annotation.Import

/**
 * Component scan registers SessionAspect and SessionExecutor from this package; the JPA
 * configuration is imported alongside. Auto-proxying applies the aspect to @Session methods.
 */
@Configuration
@ComponentScan
@EnableAspectJAutoProxy
@Import( IxvitorSpringJpaConfiguration::class )
class IxvitorSpringHibernateConfiguration
