/*
 * Checks the @Session annotation and SessionExecutor against the example configuration plus Probe.
 * TransactionSynchronizationManager shows whether a session is bound for the main factory during
 * and after a call. The tests cover reading a lazy collection, choosing the data source by name or
 * default, and applying flush and cache modes. When the call joins a session that is already open,
 * they check that the previous modes come back afterwards, including after an exception.
 */
package ixvitor.spring.hibernate

import example.ExampleConfiguration
import example.Library
import example.Shelf
import example.seed
import ixvitor.spring.hibernate.session.Session
import ixvitor.spring.hibernate.session.SessionExecutionDetail
import ixvitor.spring.hibernate.session.SessionExecutor
import ixvitor.spring.jpa.NamedDataSourceReference
import javax.persistence.EntityManagerFactory
import org.hibernate.CacheMode
import org.hibernate.FlushMode
import org.hibernate.LazyInitializationException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.springframework.beans.factory.NoSuchBeanDefinitionException
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.transaction.support.TransactionSynchronizationManager

// Runs a function inside @Session methods whose settings the example does not use.
open class Probe
{
    // Whitespace-only counts as blank: the test expects a session bound for the main factory.
    @Session( dataSourceName = "  " )
    open fun <T> blankName( f: () -> T ) = f()

    // Non-default modes, so the test can tell them apart from AUTO and NORMAL.
    @Session( flushMode = FlushMode.MANUAL, cacheMode = CacheMode.IGNORE )
    open fun <T> manualIgnore( f: () -> T ) = f()
}

/**
 * PER_CLASS makes all tests share one instance, so the context is built and seeded only once.
 */
@TestInstance( TestInstance.Lifecycle.PER_CLASS )
class SessionTest
{
    private val context = AnnotationConfigApplicationContext( ExampleConfiguration::class.java, Probe::class.java ).also { seed( it ) }
    private val library = context.getBean( Library::class.java )
    private val probe = context.getBean( Probe::class.java )
    private val executor = context.getBean( SessionExecutor::class.java )
    // The main factory is the key under which a bound session is looked up.
    private val emf = context.getBean( "entityManagerFactory", EntityManagerFactory::class.java )

    // Unwraps the Hibernate session behind the shared EntityManager, which is the thread-bound one
    // while a session is open.
    private fun session() = library.em.unwrap( org.hibernate.Session::class.java )

    private fun modes() = session().hibernateFlushMode to session().cacheMode

    @Test
    fun sessionMethodReadsLazyCollectionAndClosesItsSession()
    {
        assertEquals( listOf( "Emma", "Dune" ), library.books( "novels" ) )
        assertFalse( TransactionSynchronizationManager.hasResource( emf ) )
        // Outside a session the found entity's books collection is not initialised. Throwing here
        // shows the session was closed, not that the collection was loaded early.
        assertThrows( LazyInitializationException::class.java ) { library.em.find( Shelf::class.java, "novels" ).books.size }
    }

    @Test
    fun dataSourceIsChosenByName()
    {
        // Only the reports database holds "audits", so this result proves that database was used.
        assertEquals( listOf( "Q1", "Q2" ), library.reportBooks( "audits" ) )
        // A blank name falls back to the default data source, so f runs with a session bound for
        // the main factory.
        assertTrue( probe.blankName { TransactionSynchronizationManager.hasResource( emf ) } )
        // Looking up the unknown name fails before any session is bound.
        assertThrows( NoSuchBeanDefinitionException::class.java ) { executor.execute( SessionExecutionDetail( NamedDataSourceReference( "nowhere" ) ) ) {} }
    }

    @Test
    fun modesAreSetOnNewSessionAndRestoredOnOpenOne()
    {
        // On a freshly opened session the annotation's modes are applied.
        assertEquals( FlushMode.MANUAL to CacheMode.IGNORE, probe.manualIgnore { modes() } )
        // The outer session is opened with default settings. The nested @Session call must reuse
        // it, switch modes only for its own duration and restore them afterwards, even when it
        // throws.
        executor.execute()
        {
            val outer = session()
            probe.manualIgnore { assertSame( outer, session() ); assertEquals( FlushMode.MANUAL to CacheMode.IGNORE, modes() ) }
            assertEquals( FlushMode.AUTO to CacheMode.NORMAL, modes() )
            assertThrows( IllegalStateException::class.java ) { probe.manualIgnore { throw IllegalStateException() } }
            assertEquals( FlushMode.AUTO to CacheMode.NORMAL, modes() )
        }
    }

    @Test
    fun executeBindsSessionOnlyWhileItRuns()
    {
        // execute returns f's result: two books, read lazily while the session is bound.
        assertEquals( 2, executor.execute { assertTrue( TransactionSynchronizationManager.hasResource( emf ) ); library.em.find( Shelf::class.java, "novels" ).books.size } )
        assertFalse( TransactionSynchronizationManager.hasResource( emf ) )
        // The exception reaches the caller, and the following check shows the binding is still
        // removed.
        assertThrows( IllegalStateException::class.java ) { executor.execute { throw IllegalStateException() } }
        assertFalse( TransactionSynchronizationManager.hasResource( emf ) )
    }
}
