/*
 * Names the platform permissions and the resources they apply to, and offers a fluent check of
 * whether a caller holds permissions on a resource. `Check.that` builds a `Who`, `hasPermission`
 * or `hasPermissions` turns it into a `What`, and `onResource` gives a `Checked`. `Checked` asks
 * `PlatformPermissionService.permissionsOn` for what the user holds on the resource and subtracts
 * that from the required set. A token caller skips the lookup and passes. A non-empty remainder
 * fails as `MissingPermission`, which is a Forbidden `ConsoleError`.
 */
package io.alrelin.core.service.platform

import enumeratum.{Enum, EnumEntry}
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import io.circe.Codec
import zio.ZIO

/** A permission as stored in `cdk_admin.permissions.permission` (the entry name). */
sealed trait PlatformPermission extends EnumEntry

object PlatformPermission extends Enum[PlatformPermission] {
  case object KafkaClustersConnect       extends PlatformPermission
  case object KafkaClustersAclRead       extends PlatformPermission
  case object KafkaClustersAclCreate     extends PlatformPermission
  case object KafkaClustersAclDelete     extends PlatformPermission
  case object KafkaTopicsDescribe        extends PlatformPermission
  case object KafkaTopicsRead            extends PlatformPermission
  case object KafkaGroupsDescribe        extends PlatformPermission
  case object KafkaGroupsRead            extends PlatformPermission
  case object KafkaGroupsReset           extends PlatformPermission
  case object KafkaSubjectsRead          extends PlatformPermission
  case object KafkaConnectsDescribe      extends PlatformPermission
  case object KafkaConnectsConfigView    extends PlatformPermission
  case object KafkaConnectsDelete        extends PlatformPermission
  case object KafkaConnectsRestart       extends PlatformPermission
  case object KafkaConnectsPauseOrResume extends PlatformPermission
  case object KafkaKsqldbsAccess         extends PlatformPermission

  /**
   * The enumeratum macro collects the case objects declared above in declaration order. Each
   * `entryName` defaults to the object's name, for example "KafkaTopicsRead", and that is the text
   * stored and shown in error messages.
   */
  override val values: IndexedSeq[PlatformPermission] = findValues
}

/**
 * What a permission applies to: a kind (`cdk_admin.permissions.resource_type`), a name matched against
 * `resource_pattern`, and the cluster it belongs to, matched against `cluster_id` when that is set.
 */
sealed trait Resource {
  def kind: String
  def name: String
  def cluster: Option[String]
}

object Resource {
  final case class Cluster(clusterId: String) extends Resource {
    override def kind: String            = "Cluster"
    override def name: String            = clusterId
    /**
     * A cluster is its own cluster, so `Cluster("c1")` has name "c1" and cluster `Some("c1")`.
     */
    override def cluster: Option[String] = Some(clusterId)
  }

  /**
   * The constructor parameter implements `cluster`. None leaves the resource with no cluster to
   * match.
   */
  final case class Topic(topicName: String, cluster: Option[String]) extends Resource {
    override def kind: String = "Topic"
    override def name: String = topicName
  }

  final case class ConsumerGroup(groupName: String, cluster: Option[String]) extends Resource {
    override def kind: String = "ConsumerGroup"
    override def name: String = groupName
  }

  final case class Subject(subjectName: String, cluster: Option[String]) extends Resource {
    override def kind: String = "Subject"
    override def name: String = subjectName
  }

  final case class KsqlDB(ksqlDBId: String, cluster: Option[String]) extends Resource {
    override def kind: String = "KsqlDB"
    override def name: String = ksqlDBId
  }

  sealed trait KafkaConnectNamespace {
    def clusterId: String
    def connectId: KafkaConnectId
  }

  object KafkaConnectNamespace {
    final case class ClusterIdAndConnectId(clusterId: String, connectId: KafkaConnectId) extends KafkaConnectNamespace
  }

  /** Named `<connect id>/<connector name>`: a pattern `<connect id>/` followed by a star covers one Connect. */
  final case class KafkaConnect(namespace: KafkaConnectNamespace, connectorName: String) extends Resource {
    override def kind: String            = "KafkaConnect"
    /**
     * The name joins the connect id and the connector with a slash. A connect id that prints as
     * "c1" and connector "sink" give "c1/sink".
     */
    override def name: String            = s"${namespace.connectId}/$connectorName"
    /**
     * The cluster comes from the namespace, so a Connect resource always carries one.
     */
    override def cluster: Option[String] = Some(namespace.clusterId)
  }
}

/** A Forbidden ConsoleError, so that every API answers a missing permission as forbidden. */
sealed abstract class PermissionError(message: String) extends ConsoleError(ConsoleErrorKind.Forbidden, "Missing permission", message)

object PermissionError {
  /**
   * Only the permissions still missing are listed, joined by ", " in the set's iteration order,
   * for example "Missing permission: KafkaTopicsRead".
   */
  final case class MissingPermission(missing: Set[PlatformPermission])
      extends PermissionError(s"Missing permission: ${missing.map(_.entryName).mkString(", ")}")
}

/** `Check.that(org, email).hasPermission(p).onResource(r).hasAllPermissionsOrFail` */
object Check {
  /**
   * Always a user check: `isToken` keeps its default of false, so the service is consulted.
   */
  def that(organizationId: OrganizationId, email: Email): Who = Who(organizationId, email)

  /** A token caller is not subject to per-user permissions: its checks pass. */
  def that(caller: ApiCaller): Who = caller match {
    case user: ApiCaller.User => Who(user.organizationId, user.userEmail)
    // Every `ApiCaller` that is not a `User` falls here and is checked under its `auditLogEmail`.
    case token                => Who(token.organizationId, token.auditLogEmail, isToken = true)
  }

  /**
   * `isToken` is set only by the `ApiCaller` overload of `that`.
   */
  final case class Who(organizationId: OrganizationId, email: Email, isToken: Boolean = false) {
    def hasPermission(permission: PlatformPermission): What          = What(this, Set(permission))
    def hasPermissions(permissions: Set[PlatformPermission]): What   = What(this, permissions)
  }

  final case class What(who: Who, permissions: Set[PlatformPermission]) {
    def onResource(resource: Resource): Checked = Checked(who, permissions, resource)
  }

  final case class Checked(who: Who, permissions: Set[PlatformPermission], resource: Resource) {
    /**
     * Missing means required minus held. A token yields the empty set without calling the service,
     * although the effect's environment still names the service.
     */
    private def missing: ZIO[PlatformPermissionService, Throwable, Set[PlatformPermission]] =
      if (who.isToken) ZIO.succeed(Set.empty)
      else ZIO.serviceWithZIO[PlatformPermissionService](
        _.permissionsOn(who.organizationId, who.email, resource).map(permissions -- _)
      )

    /**
     * Required {KafkaTopicsRead, KafkaTopicsDescribe} with only KafkaTopicsRead held leaves
     * {KafkaTopicsDescribe} missing, so the result is false.
     */
    def hasAllPermissions: ZIO[PlatformPermissionService, Throwable, Boolean] = missing.map(_.isEmpty)

    def hasAllPermissionsOrFail: ZIO[PlatformPermissionService, Throwable, Unit] =
      // Succeeds with Unit when nothing is missing; otherwise fails with the missing set only.
      missing.flatMap(m => ZIO.fail(PermissionError.MissingPermission(m)).unless(m.isEmpty).unit)
  }
}

object codecs {
  given resourceTopicCodec: Codec[Resource.Topic] =
    // Reads and writes an object with keys "topicName" and "cluster". `Topic("orders", None)`
    // encodes with "cluster" as null, and a null or absent "cluster" decodes back to None.
    Codec.forProduct2[Resource.Topic, String, Option[String]]("topicName", "cluster")(Resource.Topic(_, _))(t => (t.topicName, t.cluster))
}
