package ixvitor.spring.jpa

import javax.persistence.EntityManagerFactory
import org.springframework.beans.factory.ListableBeanFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.orm.jpa.EntityManagerFactoryUtils
import org.springframework.stereotype.Component

@Component
class PersistenceMetadata @Autowired constructor( private val beanFactory: ListableBeanFactory )
{
    /**
     * Returns the context's own factory bean, the key under which Spring's shared EntityManagers
     * look for a thread-bound one. An unknown name throws NoSuchBeanDefinitionException.
     */
    fun getEntityManagerFactory( dataSource: DataSourceReference ): EntityManagerFactory
    {
        return EntityManagerFactoryUtils.findEntityManagerFactory( beanFactory, ( dataSource as? NamedDataSourceReference )?.name )
    }
}
