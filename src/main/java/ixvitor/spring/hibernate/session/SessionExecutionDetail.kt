/*
 * Value object holding a data source and Hibernate flush and cache modes; data class equality over
 * all three lets SessionExecutor tell whether a bound session already matches a request.
 */
package ixvitor.spring.hibernate.session

import ixvitor.spring.jpa.DataSourceReference
import org.hibernate.CacheMode
import org.hibernate.FlushMode

data class SessionExecutionDetail( val dataSource: DataSourceReference = DataSourceReference.DEFAULT, val flushMode: FlushMode = FlushMode.AUTO, val cacheMode: CacheMode = CacheMode.NORMAL )
{
    companion object
    {
        // Records a live session's current modes so they can be compared with a request and
        // restored afterwards.
        @JvmStatic
        fun of( dataSource: DataSourceReference, session: org.hibernate.Session ): SessionExecutionDetail
        {
            return SessionExecutionDetail( dataSource, session.hibernateFlushMode, session.cacheMode )
        }

        @JvmField
        val DEFAULT = SessionExecutionDetail()
    }
}
