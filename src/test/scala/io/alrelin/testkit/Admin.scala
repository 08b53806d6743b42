/*
 * Seeds the admin database through AdminDataSource. It creates an organization with a random id
 * from 800000 to 899998, one user with a cluster-connect permission, and a `local` cluster with a
 * Confluent-style registry and a Connect. It also creates a `glue` cluster with a Glue registry.
 * `setup` runs schema.sql before any insert. `cleanup` deletes the organization and then the rows
 * in other schemas filtered by its id.
 */
package io.alrelin.testkit

import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.database.schemas.AdminDataSource
import zio.*

import java.util.UUID

/** An organization, its user (granted every cluster) and two clusters in cdk_admin: one on the local hosts, one with Glue. */
object Admin {
  val orgId: Int = 800000 + scala.util.Random.nextInt(99999)
  val org: OrganizationId = OrganizationId.wrap(orgId)
  val email: Email = Email.wrap("services@example.org")
  val user: ApiCaller.User = ApiCaller.User(email, org)
  /**
   * Drawn once when the object is initialised, so setup and every reader see the same ids.
   */
  val (clusterId, registryId, connectId, glueClusterId, glueRegistryId) =
    (UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID())

  /**
   * Opens one connection per statement and binds params by position from 1 with setObject. The
   * connection is closed even on failure, and exceptions become Task failures.
   */
  def exec(sql: String, params: Any*): RIO[AdminDataSource, Unit] = ZIO.serviceWithZIO[AdminDataSource](ds => ZIO.attemptBlocking {
    val c = ds.datasource.getConnection
    try { val st = c.prepareStatement(sql); params.zipWithIndex.foreach((p, i) => st.setObject(i + 1, p)); st.execute(); () }
    finally c.close()
  })

  private def cluster(id: UUID, slug: String) =
    exec("insert into cdk_admin.clusters (id, organization_id, slug, name, bootstrap_servers) values (?, ?, ?, ?, 'localhost:9092')",
      id, Int.box(orgId), slug, slug)

  /**
   * The steps run in order after schema.sql: the organization precedes its user and permission,
   * and each cluster precedes the registry and Connect that refer to it. `orDie` turns any SQL
   * failure into a defect.
   */
  val setup: URIO[AdminDataSource, Unit] = (exec(scala.io.Source.fromResource("schema.sql").mkString) *>
    exec("insert into cdk_admin.organizations (id, name) values (?, 'services')", Int.box(orgId)) *>
    exec("insert into cdk_admin.users (organization_id, email) values (?, ?)", Int.box(orgId), email) *>
    exec("insert into cdk_admin.permissions (organization_id, user_email, resource_type, permission) values (?, ?, 'Cluster', 'KafkaClustersConnect')",
      Int.box(orgId), email) *>
    cluster(clusterId, "local") *> cluster(glueClusterId, "glue") *>
    exec("insert into cdk_admin.schema_registries (id, cluster_id, kind, url) values (?, ?, 'ConfluentLike', 'http://localhost:8081')", registryId, clusterId) *>
    exec("insert into cdk_admin.kafka_connects (id, cluster_id, slug, name, url) values (?, ?, 'c', 'c', 'http://localhost:8083')", connectId, clusterId) *>
    exec("""insert into cdk_admin.schema_registries (id, cluster_id, kind, region, registry_name, amazon_security)
            values (?, ?, 'Glue', 'us-east-1', 'default-registry', '{"type":"Credentials","accessKeyId":"test","secretKey":"test"}'::jsonb)""",
      glueRegistryId, glueClusterId)).orDie

  /**
   * Deletes the organization first, then console and metadata rows with the same id. Any failure
   * is a defect.
   */
  val cleanup: URIO[AdminDataSource, Unit] = (exec("delete from cdk_admin.organizations where id = ?", Int.box(orgId)) *>
    exec("delete from cdk_console.auto_restart_jobs where organization_id = ?", Int.box(orgId)) *>
    exec("delete from cdk_metadata.cluster_indexes where organization_id = ?", Int.box(orgId)) *>
    exec("delete from cdk_metadata.consumer_groups where organization_id = ?", Int.box(orgId))).orDie
}
