package org.apache.kafka.clients.admin

import org.apache.kafka.clients.{ApiVersions, ClientUtils, DefaultHostResolver, KafkaClient}
import org.apache.kafka.clients.admin.internals.AdminMetadataManager
import org.apache.kafka.common.Cluster
import org.apache.kafka.common.metrics.Metrics
import org.apache.kafka.common.utils.Time

/**
 * The project's own helper: sits in Kafka's admin package to reach the package-private parts of the
 * admin client (config without logging, client id and log context) and builds the raw network client
 * an admin client would use, so requests can be sent to chosen nodes.
 */
object AdminInternals {
  def createKafkaClient(config: java.util.Map[String, AnyRef]): KafkaClient = {
    val adminConfig     = new AdminClientConfig(config, false)
    val clientId        = KafkaAdminClient.generateClientId(adminConfig)
    val logContext      = KafkaAdminClient.createLogContext(clientId)
    val time            = Time.SYSTEM
    val metadataManager = new AdminMetadataManager(
      logContext,
      adminConfig.getLong(AdminClientConfig.RETRY_BACKOFF_MS_CONFIG),
      adminConfig.getLong(AdminClientConfig.METADATA_MAX_AGE_CONFIG),
      false
    )
    metadataManager.update(Cluster.bootstrap(ClientUtils.parseAndValidateAddresses(adminConfig)), time.milliseconds())
    ClientUtils.createNetworkClient(
      adminConfig,
      clientId,
      new Metrics(time),
      "admin-client",
      logContext,
      new ApiVersions(),
      time,
      1,
      adminConfig.getInt(AdminClientConfig.REQUEST_TIMEOUT_MS_CONFIG),
      metadataManager.updater(),
      new DefaultHostResolver()
    )
  }
}
