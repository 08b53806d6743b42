/*
 * Holds one broker's partition counts, split into leader and replica roles.
 */
package io.alrelin.devtools.api.core.model

import io.alrelin.devtools.api.common.types.primitives.Natural

final case class BrokerPartitionCount(asLeader: Natural, asReplica: Natural)
