/*
 * Models a cluster node as either dead, with only an id, or alive with host, port and optional
 * rack, and derives its Caliban GraphQL schema.
 */
package io.alrelin.devtools.api.core.model

import caliban.schema.Schema
import caliban.schema.Schema.auto.*
import io.alrelin.devtools.api.common.types.cluster.{HostName, NodeId, Rack}
import io.alrelin.devtools.api.common.types.common.Port
sealed trait Node {
  def id: NodeId
}

object Node {
  final case class Dead(id: NodeId)                                                     extends Node
  final case class AliveNode(id: NodeId, host: HostName, port: Port, rack: Option[Rack] = None) extends Node

  /**
   * Derivation covers both subtypes of the sealed trait, relying on the wildcard auto import.
   */
  given schema: Schema[Any, Node] = Schema.gen
}
