/*
 * Intercepts methods annotated with Session and runs each method body inside SessionExecutor. The
 * call then sees a thread-bound EntityManager set to the annotation's flush and cache modes, for
 * the data source the annotation names or for the default one.
 */
package ixvitor.spring.hibernate.session

import ixvitor.spring.jpa.DataSourceReference
import ixvitor.spring.jpa.NamedDataSourceReference
import org.apache.commons.lang3.StringUtils
import org.aspectj.lang.ProceedingJoinPoint
import org.aspectj.lang.annotation.Around
import org.aspectj.lang.annotation.Aspect
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.core.annotation.Order
import org.springframework.stereotype.Component

@Component
@Aspect
@Order( 0 )
class SessionAspect
{
    @Autowired
    lateinit var sessionExecutor: SessionExecutor

    // The pointcut binds the matched annotation to the session parameter, so each call reads its
    // own data source and mode settings.
    @Around( "@annotation( session )" )
    @Suppress( "unused" )
    fun openSession( pjp: ProceedingJoinPoint, session: Session ): Any?
    {
        println( "HIT THE ASPECT!" )
        var dataSource: DataSourceReference = DataSourceReference.DEFAULT

        // A blank or whitespace-only name keeps the default data source instead of building a
        // named reference.
        if( !StringUtils.isBlank( session.dataSourceName ) )
        {
            dataSource = NamedDataSourceReference( session.dataSourceName )
        }

        val sessionExecution = SessionExecutionDetail( dataSource, session.flushMode, session.cacheMode )

        return sessionExecutor.execute( sessionExecution )
        {
            pjp.proceed()
        }
    }

}
