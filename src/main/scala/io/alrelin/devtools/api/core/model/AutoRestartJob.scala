/*
 * Immutable record pairing a Kafka Connect connector and its organization with an email, an
 * interval and the instants of its last check and last restart.
 */
package io.alrelin.devtools.api.core.model

import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import zio.Duration

import java.time.Instant

/**
 * Fields cannot be reassigned, so a new check or restart time means building a new value with
 * copy.
 */
final case class AutoRestartJob(
    kafkaConnectId: KafkaConnectId,
    organizationId: OrganizationId,
    connectorName: ConnectorName,
    email: Email,
    interval: Duration,
    lastCheck: Instant,
    lastRestart: Instant
)
