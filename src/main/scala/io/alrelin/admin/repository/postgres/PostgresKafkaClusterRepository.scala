/*
 * Loads Kafka clusters with their schema registry, Kafka Connects and ksqlDBs from four cdk_admin
 * tables and rebuilds the domain values in memory. load runs the four queries with one shared
 * where fragment, groups child rows by cluster id, and parses the JSON text columns through small
 * Either-based helpers. One row that fails to parse fails the whole load with an
 * IllegalStateException naming the problem.
 */
package io.alrelin.admin.repository.postgres

import doobie.Fragment
import doobie.implicits.*
import doobie.postgres.implicits.*
import eu.timepit.refined.refineV
import eu.timepit.refined.collection.NonEmpty
import io.alrelin.admin.repository.KafkaClusterRepository
import io.alrelin.consoleplus.model.KafkaFlavor
import io.alrelin.core.domain.cluster.*
import io.alrelin.core.domain.cluster.KafkaConnectValues.*
import io.alrelin.core.domain.cluster.SchemaRegistryWithId.SchemaRegistryId
import io.alrelin.core.domain.clusters.values.*
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import io.alrelin.devtools.api.common.types.cluster.AccessKeyPem
import io.alrelin.libs.primitives.prelude.types.NonEmptyString
import io.circe.{ACursor, Decoder, HCursor, Json}
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.prelude.Validation
import zio.{Task, URLayer, ZIO}

import java.util.UUID

/** Reads `cdk_admin.clusters` with `schema_registries`, `kafka_connects` and `ksqldbs`. */
final class PostgresKafkaClusterRepository(val database: Database) extends KafkaClusterRepository with DoobieUtils {
  import PostgresKafkaClusterRepository.*

  /**
   * The filter is on the cluster id, so at most one cluster is expected; headOption gives None
   * when it is absent.
   */
  override def find(id: ClusterId): Task[Option[KafkaCluster]] =
    load(fr"c.id = ${ClusterId.unwrap(id)}").map(_.headOption)

  /**
   * Clusters come back sorted by name.
   */
  override def findByOrganizationId(organizationId: OrganizationId): Task[List[KafkaCluster]] =
    load(fr"c.organization_id = ${OrganizationId.unwrap(organizationId)}")

  /**
   * All four queries reuse the same where fragment against the clusters alias c. Child rows are
   * therefore fetched for exactly the selected clusters and then matched to them by clusterId in
   * memory.
   */
  private def load(where: Fragment): Task[List[KafkaCluster]] =
    run {
      for {
        // The column order must match ClusterRow field by field, because doobie reads columns by
        // position. amazon_security and flavor are cast to text so they arrive as strings for the
        // JSON parsing in toCluster.
        clusters <- (fr"""select c.id, c.organization_id, c.slug, c.name, c.bootstrap_servers, c.color, c.icon, c.properties,
                 c.ignore_untrusted_certificate, c.access_key, c.access_cert, c.amazon_security::text, c.flavor::text,
                 c.has_confluent_placement_constraint
               from cdk_admin.clusters c where """ ++ where ++ fr"order by c.name").query[ClusterRow].to[List]
        registries <- (fr"""select r.id, r.cluster_id, r.kind, r.url, r.security::text, r.properties, r.ignore_untrusted_certificate,
                 r.region, r.registry_name, r.amazon_security::text
               from cdk_admin.schema_registries r join cdk_admin.clusters c on c.id = r.cluster_id where """ ++ where)
          .query[RegistryRow].to[List]
        connects <- (fr"""select k.id, k.cluster_id, k.slug, k.name, k.url, k.security::text, k.headers, k.ignore_untrusted_certificate
               from cdk_admin.kafka_connects k join cdk_admin.clusters c on c.id = k.cluster_id where """ ++ where)
          .query[ConnectRow].to[List]
        ksqlDBs <- (fr"""select q.id, q.cluster_id, q.slug, q.name, q.url, q.security::text, q.ignore_untrusted_certificate
               from cdk_admin.ksqldbs q join cdk_admin.clusters c on c.id = q.cluster_id where """ ++ where)
          .query[KsqlDBRow].to[List]
      } yield (clusters, registries, connects, ksqlDBs)
    }.flatMap { case (clusters, registries, connects, ksqlDBs) =>
      // Parse errors stay plain strings up to this point. Here the first one becomes an
      // IllegalStateException that fails the Task.
      ZIO.fromEither(
        traverse(clusters) { c =>
          for {
            // A cluster keeps at most one registry: the first row carrying its id, in the order
            // returned. No matching row means no registry.
            registry <- registries.find(_.clusterId == c.id) match {
              case Some(r) => toRegistry(r).map(Some(_))
              case None    => Right(None)
            }
            // Connects and ksqlDBs are filtered per cluster, so a cluster with none gets empty
            // collections.
            kafkaConnects <- traverse(connects.filter(_.clusterId == c.id))(toConnect)
            ksqls         <- traverse(ksqlDBs.filter(_.clusterId == c.id))(toKsqlDB)
            // The lists become sets here, so rows that convert to equal values collapse into one.
            cluster       <- toCluster(c, registry, kafkaConnects.toSet, ksqls.toSet)
          } yield cluster
        }.left.map(error => new IllegalStateException(s"Invalid row in cdk_admin: $error"))
      )
    }
}

object PostgresKafkaClusterRepository {

  val layer: URLayer[AdminDataSource, KafkaClusterRepository] =
    DoobieUtils.buildLayer((_: AdminDataSource).datasource)(new PostgresKafkaClusterRepository(_))

  /**
   * One row of the cluster select. The JSON-bearing columns stay raw strings until toCluster
   * parses them.
   */
  private final case class ClusterRow(
      id: UUID,
      organizationId: Int,
      slug: String,
      name: String,
      bootstrapServers: String,
      color: Option[String],
      icon: Option[String],
      properties: Option[String],
      ignoreUntrustedCertificate: Boolean,
      accessKey: Option[String],
      accessCert: Option[String],
      amazonSecurity: Option[String],
      flavor: Option[String],
      hasConfluentPlacementConstraint: Boolean
  )

  /**
   * kind selects the registry form in toRegistry. url is required only for ConfluentLike and
   * region only for Glue, so both are optional here.
   */
  private final case class RegistryRow(
      id: UUID,
      clusterId: UUID,
      kind: String,
      url: Option[String],
      security: Option[String],
      properties: Option[String],
      ignoreUntrustedCertificate: Boolean,
      region: Option[String],
      registryName: Option[String],
      amazonSecurity: Option[String]
  )

  /**
   * Field order follows the Kafka Connect select. Headers are not parsed, only wrapped.
   */
  private final case class ConnectRow(
      id: UUID,
      clusterId: UUID,
      slug: String,
      name: String,
      url: String,
      security: Option[String],
      headers: Option[String],
      ignoreUntrustedCertificate: Boolean
  )

  private final case class KsqlDBRow(
      id: UUID,
      clusterId: UUID,
      slug: String,
      name: String,
      url: String,
      security: Option[String],
      ignoreUntrustedCertificate: Boolean
  )

  /**
   * Left holds a readable message that ends up in the IllegalStateException.
   */
  private type Result[A] = Either[String, A]

  /**
   * Converts every element, keeps the order, and returns the leftmost failure. f is applied to all
   * elements, and a Left hides any failure after it. For example, with f(x) = Left("a") and f(y) =
   * Left("b"), traverse(List(x, y)) gives Left("a"); an empty list gives Right(Nil).
   */
  private def traverse[A, B](as: List[A])(f: A => Result[B]): Result[List[B]] =
    as.foldRight[Result[List[B]]](Right(Nil))((a, acc) => f(a).flatMap(b => acc.map(b :: _)))

  /**
   * Joins all validation messages with ", " into one Left.
   */
  private def valid[A](v: Validation[String, A]): Result[A] = v.toEitherWith(_.mkString(", "))

  /**
   * An absent column and a stored JSON null both give Right(None), so callers treat them alike.
   * Text that is not valid JSON gives the parser's message.
   */
  private def json(text: Option[String]): Result[Option[HCursor]] =
    text match {
      case None    => Right(None)
      case Some(t) => io.circe.parser.parse(t).left.map(_.message).map(j => Option.unless(j.isNull)(j.hcursor))
    }

  /**
   * Prefixes the decoding message with the field name, such as "password: ", so the final error
   * shows which field failed.
   */
  private def str(c: ACursor, name: String): Result[String] = c.get[String](name).left.map(e => s"$name: ${e.message}")

  /**
   * Works like str, but an empty string also fails the domain NonEmptyString check.
   */
  private def nonEmpty(c: ACursor, name: String): Result[NonEmptyString] = str(c, name).flatMap(s => valid(NonEmptyString.make(s)))

  private def typeOf(c: HCursor): Result[String] = str(c, "type")

  /**
   * Decodes the four amazon security forms. FromContext accepts a missing or null profile,
   * Credentials needs both keys non-empty, and any other type is an error.
   */
  private def amazonSecurity(c: HCursor): Result[AmazonSecurity] =
    typeOf(c).flatMap {
      case "FromContext" => c.get[Option[String]]("profile").left.map(_.message).map(AmazonSecurity.FromContext(_))
      case "FromRole"    => str(c, "role").map(AmazonSecurity.FromRole(_))
      case "Credentials" => nonEmpty(c, "accessKeyId").flatMap(k => nonEmpty(c, "secretKey").map(AmazonSecurity.Credentials(k, _)))
      case "IAMAnywhere" =>
        for (t <- str(c, "trustAnchorArn"); p <- str(c, "profileArn"); r <- str(c, "roleArn")) yield AmazonSecurity.IAMAnywhere(t, p, r)
      case other         => Left(s"unknown amazon_security type $other")
    }

  /**
   * Decodes the three flavor forms. For Gateway a missing ignoreUntrustedCertificate means false;
   * every other listed field is required.
   */
  private def flavor(c: HCursor): Result[KafkaFlavor] =
    typeOf(c).flatMap {
      case "Aiven" =>
        for (t <- str(c, "apiToken"); p <- str(c, "project"); s <- str(c, "serviceName")) yield KafkaFlavor.Aiven(t, p, s)
      case "Confluent" =>
        for (k <- str(c, "key"); s <- str(c, "secret"); id <- str(c, "confluentClusterId"); env <- str(c, "confluentEnvironmentId"))
          yield KafkaFlavor.Confluent(k, s, id, env)
      case "Gateway" =>
        for {
          url      <- str(c, "url")
          user     <- str(c, "user")
          password <- str(c, "password")
          vc       <- str(c, "virtualCluster")
          ignore   <- c.getOrElse[Boolean]("ignoreUntrustedCertificate")(false).left.map(_.message)
        } yield KafkaFlavor.Gateway(url, user, password, vc, ignore)
      case other => Left(s"unknown flavor type $other")
    }

  /** The four security forms shared by registries, Connects and ksqlDBs; None is no security. */
  private def security[S](text: Option[String])(
      basic: (NonEmptyString, String) => S,
      bearer: NonEmptyString => S,
      ssl: (AccessKeyPem, KafkaAccessCertPem) => S,
      none: S
  ): Result[S] =
    json(text).flatMap {
      case None => Right(none)
      case Some(c) =>
        typeOf(c).flatMap {
          // The username must be non-empty, but the password may be empty, since only str is
          // applied to it.
          case "BasicAuth"   => nonEmpty(c, "username").flatMap(u => str(c, "password").map(basic(u, _)))
          case "BearerToken" => nonEmpty(c, "token").map(bearer)
          case "SSLAuth"     =>
            // The SSL fields are wrapped as read; their PEM content is not checked.
            str(c, "accessKey").flatMap(k => str(c, "accessCert").map(cert => ssl(AccessKeyPem.wrap(k), KafkaAccessCertPem.wrap(cert))))
          case "NoSecurity"  => Right(none)
          case other         => Left(s"unknown security type $other")
        }
    }

  /**
   * Turns an absent column into a Left that names it, such as "url is missing".
   */
  private def required[A](value: Option[A], name: String): Result[A] = value.toRight(s"$name is missing")

  /**
   * Builds the registry from kind. ConfluentLike needs url and parses the four security forms;
   * Glue needs region and parses amazon security. The row id is attached last.
   */
  private def toRegistry(r: RegistryRow): Result[SchemaRegistryWithId] = {
    val registry: Result[SchemaRegistry] = r.kind match {
      case "ConfluentLike" =>
        for {
          url <- required(r.url, "url")
          sec <- security[ConfluentLikeSchemaRegistrySecurity](r.security)(
            ConfluentLikeSchemaRegistrySecurity.BasicAuth(_, _),
            ConfluentLikeSchemaRegistrySecurity.BearerToken(_),
            ConfluentLikeSchemaRegistrySecurity.SSLAuth(_, _),
            ConfluentLikeSchemaRegistrySecurity.NoSecurity
          )
        } yield SchemaRegistry.ConfluentLike(
          SchemaRegistry.ConfluentLike.SchemaRegistryUrl.wrap(url),
          sec,
          r.properties.map(SchemaRegistry.ConfluentLike.SchemaRegistryProperties.wrap),
          r.ignoreUntrustedCertificate
        )
      case "Glue" =>
        for {
          // The region must pass AmazonRegion.from. A registry name is optional but is validated
          // when present.
          region <- required(r.region, "region").flatMap(AmazonRegion.from)
          name   <- r.registryName.fold[Result[Option[RegistryName]]](Right(None))(RegistryName.from(_).map(Some(_)))
          // A null amazon_security column on a Glue registry defaults to FromContext with no
          // profile.
          sec    <- json(r.amazonSecurity).flatMap(_.fold[Result[AmazonSecurity]](Right(AmazonSecurity.FromContext(None)))(amazonSecurity))
        } yield SchemaRegistry.Glue(name, region, sec)
      case other => Left(s"unknown registry kind $other")
    }
    registry.map(SchemaRegistryWithId(SchemaRegistryId.wrap(r.id), _))
  }

  private def toConnect(k: ConnectRow): Result[KafkaConnectWithId] =
    for {
      // refineV rejects an empty name, and its own message becomes the Left.
      name <- refineV[NonEmpty](k.name)
      sec <- security[KafkaConnectSecurity](k.security)(
        KafkaConnectSecurity.KafkaConnectBasicAuth(_, _),
        KafkaConnectSecurity.KafkaConnectBearerToken(_),
        KafkaConnectSecurity.KafkaConnectSSLAuth(_, _),
        KafkaConnectSecurity.KafkaConnectNoSecurity
      )
    } yield KafkaConnectWithId(
      KafkaConnectId.wrap(k.id),
      KafkaConnectSlug.wrap(k.slug),
      name,
      KafkaConnectUrl.wrap(k.url),
      sec,
      k.headers.map(KafkaConnectHeaders.wrap),
      k.ignoreUntrustedCertificate
    )

  private def toKsqlDB(q: KsqlDBRow): Result[KsqlDBWithId] =
    for {
      // The ksqlDB slug is validated through KsqlDBSlug.from, while the name is only wrapped.
      slug <- KsqlDB.KsqlDBSlug.from(q.slug)
      sec <- security[KsqlDBSecurity](q.security)(
        KsqlDBSecurity.KsqlDBBasicAuth(_, _),
        KsqlDBSecurity.KsqlDBBearerToken(_),
        KsqlDBSecurity.KsqlDBSSLAuth(_, _),
        KsqlDBSecurity.KsqlDBNoSecurity
      )
    } yield KsqlDBWithId(
      KsqlDB.KsqlDBId.wrap(q.id),
      slug,
      KsqlDB.KsqlDBName.wrap(q.name),
      KsqlDB.KsqlDBUrl.wrap(q.url),
      sec,
      q.ignoreUntrustedCertificate
    )

  /**
   * Validates slug, name and bootstrap servers, then decodes the optional amazon security and
   * flavor. The children arrive already converted.
   */
  private def toCluster(
      c: ClusterRow,
      registry: Option[SchemaRegistryWithId],
      connects: Set[KafkaConnectWithId],
      ksqlDBs: Set[KsqlDBWithId]
  ): Result[KafkaCluster] =
    for {
      slug      <- valid(ClusterSlug.make(c.slug))
      name      <- valid(ClusterName.make(c.name))
      bootstrap <- valid(BootstrapServers.make(c.bootstrapServers))
      // The optional cursor becomes a list of zero or one item so traverse can apply the decoder,
      // and headOption restores the Option. A decoding failure still fails the row.
      amazon    <- json(c.amazonSecurity).flatMap(o => traverse(o.toList)(amazonSecurity)).map(_.headOption)
      flavorOpt <- json(c.flavor).flatMap(o => traverse(o.toList)(flavor)).map(_.headOption)
    } yield KafkaCluster(
      id = ClusterId.wrap(c.id),
      organizationId = OrganizationId.wrap(c.organizationId),
      name = name,
      clusterSlug = slug,
      bootstrapServers = bootstrap,
      color = c.color.map(Color.wrap),
      icon = c.icon.map(Icon.wrap),
      properties = c.properties.map(KafkaClusterProperties.wrap),
      ignoreUntrustedCertificate = c.ignoreUntrustedCertificate,
      accessKey = c.accessKey.map(AccessKeyPem.wrap),
      accessCert = c.accessCert.map(KafkaAccessCertPem.wrap),
      amazonSecurity = amazon,
      schemaRegistry = registry,
      kafkaConnects = connects,
      ksqlDBs = ksqlDBs,
      kafkaFlavor = flavorOpt,
      hasConfluentPlacementConstraint = c.hasConfluentPlacementConstraint
    )
}
