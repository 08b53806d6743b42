package io.alrelin.devtools.api.core.model.kafkaconnect

import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.devtools.api.core.model.{ConnectorDefinition, ConnectorState, ConnectorStatus, ConnectorType}

/**
  * Holds both the status and the definition of a connector together, to give an overall view of it
  *
  * @param name connector name
  * @param definition connector definition, optional
  * @param status connector status, optional
  */
final case class DeployedConnector(
    name: ConnectorName,
    definition: Option[ConnectorDefinition],
    status: Option[ConnectorStatus]
) {
  def optType: Option[ConnectorType]           = definition.map(_.`type`)
  /**
   * None either when the definition is missing or when its config lacks a "connector.class" key.
   */
  def optConnectorClass: Option[String]        = definition.flatMap(_.config.get("connector.class"))
  /**
   * None when no status is held, whether or not a definition is present.
   */
  def optState: Option[ConnectorState]         = status.map(_.state)
}
