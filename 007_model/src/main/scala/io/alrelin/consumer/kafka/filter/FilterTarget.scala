package io.alrelin.consumer.kafka.filter

/** What a structured consume filter tests: the key, the value or a header of a record. */
sealed trait FilterTarget
