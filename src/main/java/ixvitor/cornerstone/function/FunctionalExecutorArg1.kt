package ixvitor.cornerstone.function

/**
 * Runs f in a context set up from arg1 and returns its result.
 */
interface FunctionalExecutorArg1<A>
{
    fun <T> execute( arg1: A, f: () -> T ): T
}
