package io.alrelin.metadata.db.models

import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}
import io.alrelin.devtools.api.core.model.schemaregistry.subject.SchemaType

/** An indexed connector of a Kafka Connect cluster. */
final case class ConnectorInfo(
    name: String,
    connectClusterId: KafkaConnectId,
    connectCluster: KafkaConnectSlug,
    `class`: Option[String],
    `type`: Option[String],
    topics: List[String],
    runningTasks: Int,
    failedTasks: Int,
    maxTasks: Int,
    state: Option[String]
)

final case class Subjects(subject: String)

/** An indexed subject with its latest version and the number of its versions. */
final case class SubjectAndLatestSchema(
    subject: String,
    latestVersion: Int,
    latestSchemaId: Int,
    count: Int,
    latestType: SchemaType,
    schema: String
)
