package ixvitor.spring.hibernate.session

import org.hibernate.CacheMode
import org.hibernate.FlushMode

/**
 * Runs the annotated method inside a Hibernate session, applied by SessionAspect. A blank
 * dataSourceName keeps the default data source.
 */
@Target( AnnotationTarget.FUNCTION )
@Retention( AnnotationRetention.RUNTIME )
annotation class Session( val dataSourceName: String = "", val flushMode: FlushMode = FlushMode.AUTO, val cacheMode: CacheMode = CacheMode.NORMAL )
