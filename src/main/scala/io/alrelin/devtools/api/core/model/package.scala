/*
 * Aliases each name to its companion's Type member, so code can write the plain name as a type.
 */
package io.alrelin.devtools.api.core

package object model {
  type TopicConfigs                      = TopicConfigs.Type
  type BrokerConfigs                     = BrokerConfigs.Type
  type ConsumerGroupOffsetsInfoPerMember = ConsumerGroupOffsetsInfoPerMember.Type
}
