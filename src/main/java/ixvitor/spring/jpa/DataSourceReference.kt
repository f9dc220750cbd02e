package ixvitor.spring.jpa

/**
 * Names a data source of the application; DEFAULT is its default one.
 */
interface DataSourceReference
{
    companion object
    {
        @JvmField
        val DEFAULT: DataSourceReference = object : DataSourceReference {}
    }
}
