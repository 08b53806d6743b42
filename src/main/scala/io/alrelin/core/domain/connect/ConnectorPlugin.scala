package io.alrelin.core.domain.connect

/** A connector class installed on a Kafka Connect cluster. */
final case class ConnectorPlugin(className: String, `type`: String, version: String)
