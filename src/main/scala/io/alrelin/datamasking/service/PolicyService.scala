/*
 * Loads an organization's masking policies from `cdk_admin` and keeps those whose scope takes in
 * the given cluster, topic and user. One transaction reads all the organization's policy rows,
 * ordered by name, and the ids of the groups the email belongs to. Each row's JSON scope is then
 * decoded and tested by `applies`, and its rule text and count become a `Rule` through `toRule`.
 * Kept rules stay in name order, and `RulesWithPolicyName` takes the first rule whose fields
 * match.
 */
package io.alrelin.datamasking.service

import doobie.implicits.*
import doobie.postgres.implicits.*
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.datamasking.core.{FieldName, Rule, RuleWithPolicyName, RulesWithPolicyName}
import io.alrelin.db.DoobieUtils
import io.alrelin.devtools.api.common.types.cluster.TopicNamePattern
import io.alrelin.devtools.api.common.types.datamasking.{PolicyName, PolicyScope, Resource, User}
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.{IO, URLayer, ZIO}

import java.util.regex.Pattern

/** The data masking policies of an organisation. */
trait PolicyService {
  /** The masking that applies to the user (or to anyone, when None) reading the topic on the cluster. */
  def getRules(org: OrganizationId, cluster: ClusterId, topic: TopicNamePattern, email: Option[Email]): IO[Throwable, RulesWithPolicyName]
}

object PolicyService {

  val layer: URLayer[AdminDataSource, PolicyService] =
    // The `Database` is built from the admin datasource, so the policy tables are read there.
    DoobieUtils.buildLayer((_: AdminDataSource).datasource)(new Live(_))

  /** Reads `cdk_admin.policies`; a policy without scope applies to every topic and user. */
  final class Live(val database: Database) extends PolicyService with DoobieUtils {

    override def getRules(org: OrganizationId, cluster: ClusterId, topic: TopicNamePattern, email: Option[Email]): IO[Throwable, RulesWithPolicyName] =
      // `run` keeps both queries in one transaction and turns database failures into defects.
      // Failures in this IO therefore come only from the decoding step below.
      run {
        for {
          rows <- sql"""select name, masking_rule, masking_count, fields, scope::text from cdk_admin.policies
                         where organization_id = ${OrganizationId.unwrap(org)} order by name"""
                    .query[(PolicyName, String, Option[Int], List[String], Option[String])]
                    .to[List]
          // With no email the parameter is SQL null, and `= null` matches no row, so `groups` is
          // empty.
          groups <- sql"""select g.id from cdk_admin.groups g join cdk_admin.group_members m on m.group_id = g.id
                           where g.organization_id = ${OrganizationId.unwrap(org)} and m.user_email = ${email.map(Email.unwrap)}"""
                      .query[Int]
                      .to[Set]
        } yield (rows, groups)
      }.flatMap { (rows, groups) =>
        // `ZIO.attempt` turns an exception from scope decoding or `toRule` into a failure of the
        // whole lookup, not a skipped row.
        ZIO.attempt(RulesWithPolicyName(rows.flatMap { case (name, rule, count, fields, scope) =>
          val scoped = scope.map(text => io.circe.parser.decode[PolicyScope](text).toTry.get)
          // A row with a null scope gives None, and `forall` on None is true, so that policy
          // applies to everyone.
          Option.when(scoped.forall(applies(_, cluster, topic, email, groups)))(
            RuleWithPolicyName(name, toRule(rule, count), fields.map(FieldName.unsafe).toSet)
          )
        }))
      }

    private def toRule(rule: String, count: Option[Int]): Rule =
      (rule, count) match {
        // `MaskAll` ignores the count. ("ShowFirst", None), or an unknown rule text, reaches the
        // last case and throws.
        case ("MaskAll", _)         => Rule.MaskAll
        case ("ShowFirst", Some(n)) => Rule.ShowFirst(n)
        case ("ShowLast", Some(n))  => Rule.ShowLast(n)
        case _                      => throw new IllegalArgumentException(s"invalid masking rule $rule with count $count")
      }

    private def applies(scope: PolicyScope, cluster: ClusterId, topic: TopicNamePattern, email: Option[Email], groups: Set[Int]): Boolean =
      // At least one include entry has to match, so an empty include list matches nothing.
      scope.include.exists {
        case Resource.All                     => true
        case Resource.Cluster(id)             => id == cluster
        case Resource.Topic(name)             => matches(name, topic)
        case Resource.ClusterTopic(id, name)  => id == cluster && matches(name, topic)
      } && !scope.exclude.exists {
        case User.Single(excluded) => email.contains(excluded)
        case User.Group(id)        => groups.contains(id)
      }

    /** `*` stands for any characters, `?` for one. */
    private def matches(pattern: TopicNamePattern, topic: TopicNamePattern): Boolean =
      // The pattern is turned into a Java regex that must match the whole topic. Every other
      // character is quoted, so `.` is literal. "orders-*" matches "orders-eu" but not
      // "my-orders-eu", and "t?" matches "t1" but not "t12".
      topic.matches(pattern.map {
        case '*' => ".*"
        case '?' => "."
        case c   => Pattern.quote(c.toString)
      }.mkString)
  }
}
