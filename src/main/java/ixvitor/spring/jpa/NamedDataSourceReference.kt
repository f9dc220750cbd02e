package ixvitor.spring.jpa

/**
 * The data source whose persistence unit name, or else bean name, is name.
 */
data class NamedDataSourceReference( val name: String ) : DataSourceReference
