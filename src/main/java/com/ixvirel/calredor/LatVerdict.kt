package com.ixvirel.calredor

/** 瓶颈归因判据。 */
enum class LatVerdict { NO_DATA, BUFFER_BOUND, MARGINAL, COMPUTE_BOUND }
