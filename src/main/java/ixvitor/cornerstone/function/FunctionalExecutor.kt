package ixvitor.cornerstone.function

/**
 * Marks a type that runs a function on the caller's behalf.
 */
interface FunctionalExecutor
