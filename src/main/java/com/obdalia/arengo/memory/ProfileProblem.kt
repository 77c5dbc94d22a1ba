package com.obdalia.arengo.memory

// A failure with its own type, so a caller can tell it apart from other exceptions.
class ProfileProblem(message: String, cause: Throwable? = null) : Exception(message, cause)
