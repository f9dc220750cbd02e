/*
 * Runs a block with a thread-bound EntityManager for a requested data source, flush mode and cache
 * mode. If no manager is bound under that data source's factory, it creates, binds and later
 * closes one. If a bound manager has different modes, it switches them for the call and restores
 * them afterwards. Nested calls on a thread therefore share one manager per factory.
 */
package ixvitor.spring.hibernate.session

import alloy.hibernate.util.HibernateUtils
import ixvitor.cornerstone.function.FunctionalExecutor
import ixvitor.cornerstone.function.FunctionalExecutorArg1
import ixvitor.spring.jpa.DataSourceReference
import ixvitor.spring.jpa.PersistenceMetadata
import java.util.Optional
import javax.persistence.EntityManager
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.orm.jpa.EntityManagerFactoryUtils
import org.springframework.orm.jpa.EntityManagerHolder
import org.springframework.stereotype.Component
import org.springframework.transaction.support.TransactionSynchronizationManager

@Component
class SessionExecutor @Autowired constructor( private val persistenceMetadata: PersistenceMetadata ) : FunctionalExecutor, FunctionalExecutorArg1<SessionExecutionDetail>
{
    fun <T> execute( f: () -> T ): T
    {
        return execute( SessionExecutionDetail.DEFAULT, f )
    }

    override fun <T> execute( arg1: SessionExecutionDetail, f: () -> T ): T
    {
        val emFactory = persistenceMetadata.getEntityManagerFactory( arg1.dataSource )

        val existingEntityManager = getEntityManager( arg1.dataSource )

        // The snapshot takes arg1's own data source, so it can differ from arg1 only in flush or
        // cache mode.
        val existingSessionExecutionDetail = existingEntityManager.map { entityManager -> SessionExecutionDetail.of( arg1.dataSource, entityManager.unwrap( org.hibernate.Session::class.java ) ) }

        val createEntityManager: Boolean = !existingSessionExecutionDetail.isPresent()

        // Example: a bound manager in AUTO flush and NORMAL cache mode, asked for MANUAL and
        // NORMAL, is switched to MANUAL for the call and set back to AUTO afterwards. An identical
        // request leaves it untouched.
        val substituteEntityManager: Boolean = !createEntityManager && existingSessionExecutionDetail.get() != arg1

        // Create the EntityManager and apply the requested modes from the execution detail to it.
        if( createEntityManager )
        {
            val em = emFactory.createEntityManager()

            HibernateUtils.setCacheMode( em, arg1.cacheMode )
            HibernateUtils.setFlushMode( em, arg1.flushMode )

            val emHolder = EntityManagerHolder( em )
            if( existingEntityManager.isPresent() )
            {
                TransactionSynchronizationManager.unbindResource( emFactory )
            }

            // The factory is the key, so getEntityManager in nested execute calls on this thread
            // finds and reuses this manager.
            TransactionSynchronizationManager.bindResource( emFactory, emHolder )
        }
        // if required, substitute the modes in the existing EntityManager
        else if( substituteEntityManager && existingEntityManager.isPresent() )
        {
            val em = existingEntityManager.get()

            HibernateUtils.setCacheMode( em, arg1.cacheMode )
            HibernateUtils.setFlushMode( em, arg1.flushMode )
        }

        try
        {
            // The finally block runs whether f returns or throws, so a manager created here is
            // unbound and closed either way.
            return f()
        }
        finally
        {
            // Close the EntityManager, unbinding it from the current thread if we created it.
            if( createEntityManager )
            {
                // Only a manager this call created is closed; a manager bound by an outer caller
                // stays open.
                val emHolder = TransactionSynchronizationManager.unbindResource( emFactory ) as EntityManagerHolder
                EntityManagerFactoryUtils.closeEntityManager( emHolder.entityManager )
            }
            // revert back to the original modes on the existing EntityManager
            else if( substituteEntityManager && existingEntityManager.isPresent() )
            {
                val em = existingEntityManager.get()

                // Puts back the modes captured before the switch, so the outer caller gets its
                // session back as it was.
                HibernateUtils.setCacheMode( em, existingSessionExecutionDetail.get().cacheMode )
                HibernateUtils.setFlushMode( em, existingSessionExecutionDetail.get().flushMode )
            }
        }
    }

    /**
     * Returns the manager bound to this thread under the data source's factory, or empty when none
     * is bound.
     */
    private fun getEntityManager( dataSource: DataSourceReference ): Optional<EntityManager>
    {
        val emFactory = persistenceMetadata.getEntityManagerFactory( dataSource )

        var existingEntityManager: Optional<EntityManager> = Optional.empty()
        if( TransactionSynchronizationManager.hasResource( emFactory ) )
        {
            val resource = TransactionSynchronizationManager.getResource( emFactory ) as EntityManagerHolder

            existingEntityManager = Optional.of( resource.entityManager )
        }

        return existingEntityManager
    }

}
