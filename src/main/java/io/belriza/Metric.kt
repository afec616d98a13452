package io.belriza

/**
 * A named count that the SDK reports through its [Logger].
 */
internal class Metric(val name: String)
