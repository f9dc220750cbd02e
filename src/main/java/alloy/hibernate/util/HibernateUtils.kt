package alloy.hibernate.util

import javax.persistence.EntityManager
import org.hibernate.CacheMode
import org.hibernate.FlushMode
import org.hibernate.Session

object HibernateUtils
{
    fun setCacheMode( em: EntityManager, cacheMode: CacheMode )
    {
        em.unwrap( Session::class.java ).cacheMode = cacheMode
    }

    // Hibernate's own flush mode, so that MANUAL is kept as it is.
    fun setFlushMode( em: EntityManager, flushMode: FlushMode )
    {
        em.unwrap( Session::class.java ).hibernateFlushMode = flushMode
    }
}
