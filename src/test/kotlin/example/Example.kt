/*
 * Builds a Spring context with two H2-backed persistence units, "main" and "reports", each
 * scanning this package for Shelf. It writes one shelf into each through a plain EntityManager
 * transaction. It then reads that shelf's lazily loaded books through Library's @Session methods,
 * which choose the session's data source by name. Seeding has to come before the reads because
 * both in-memory databases start empty.
 */
package example

import ixvitor.spring.hibernate.IxvitorSpringHibernateConfiguration
import ixvitor.spring.hibernate.session.Session
import javax.persistence.ElementCollection
import javax.persistence.Entity
import javax.persistence.EntityManager
import javax.persistence.EntityManagerFactory
import javax.persistence.Id
import javax.persistence.PersistenceContext
import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import
import org.springframework.context.annotation.Primary
import org.springframework.jdbc.datasource.DriverManagerDataSource
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter
import org.springframework.stereotype.Component

// The books are loaded lazily, so reading them needs an open session.
@Entity
class Shelf( @Id var name: String = "", @ElementCollection var books: MutableList<String> = mutableListOf() )

@Component
class Library
{
    // With no unit name this resolves to the @Primary factory, so books reads the "main" database.
    @PersistenceContext
    lateinit var em: EntityManager

    @PersistenceContext( unitName = "reports" )
    lateinit var reportsEm: EntityManager

    // The blank default name selects the default data source, the "main" factory. toList copies
    // the books while the session is open, so the caller can use the list after the session
    // closes.
    @Session
    fun books( shelf: String ): List<String> = em.find( Shelf::class.java, shelf ).books.toList()

    // "reports" matches the persistence unit name of reportsEntityManagerFactory. That binds the
    // session to the factory behind reportsEm.
    @Session( dataSourceName = "reports" )
    fun reportBooks( shelf: String ): List<String> = reportsEm.find( Shelf::class.java, shelf ).books.toList()
}

@Configuration
@Import( IxvitorSpringHibernateConfiguration::class, Library::class )
class ExampleConfiguration
{
    // @Primary makes unqualified injection and the default data source both resolve to "main".
    @Bean
    @Primary
    fun entityManagerFactory() = factory( "main" )

    @Bean
    fun reportsEntityManagerFactory() = factory( "reports" )

    // Each unit gets its own in-memory database named after the unit, for example
    // jdbc:h2:mem:reports.
    private fun factory( unit: String ) = LocalContainerEntityManagerFactoryBean().apply()
    {
        persistenceUnitName = unit
        // DB_CLOSE_DELAY=-1 keeps the database alive after seed closes its connection, so the rows
        // are still there for later reads.
        dataSource = DriverManagerDataSource( "jdbc:h2:mem:$unit;DB_CLOSE_DELAY=-1" )
        // Creates the Shelf tables at startup, which seed needs before it can persist.
        jpaVendorAdapter = HibernateJpaVendorAdapter().apply { setGenerateDdl( true ) }
        setPackagesToScan( "example" )
    }
}

fun seed( context: ApplicationContext )
{
    // Both factories are EntityManagerFactory beans, so each is fetched by bean name.
    seed( context.getBean( "entityManagerFactory", EntityManagerFactory::class.java ), Shelf( "novels", mutableListOf( "Emma", "Dune" ) ) )
    seed( context.getBean( "reportsEntityManagerFactory", EntityManagerFactory::class.java ), Shelf( "audits", mutableListOf( "Q1", "Q2" ) ) )
}

/**
 * The commit makes the row visible to later sessions, and close releases the EntityManager.
 */
private fun seed( emf: EntityManagerFactory, shelf: Shelf )
{
    val em = emf.createEntityManager()
    em.transaction.begin()
    em.persist( shelf )
    em.transaction.commit()
    em.close()
}

fun main()
{
    // use closes the context, and with it both factories, when the block ends.
    AnnotationConfigApplicationContext( ExampleConfiguration::class.java ).use()
    { context ->
        seed( context )
        val library = context.getBean( Library::class.java )
        println( "main novels: " + library.books( "novels" ) )
        println( "reports audits: " + library.reportBooks( "audits" ) )
    }
}
