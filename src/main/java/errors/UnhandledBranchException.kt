package errors

/**
 * Thrown where a `when` meets a value that none of its branches expects.
 */
class UnhandledBranchException : IllegalStateException()
