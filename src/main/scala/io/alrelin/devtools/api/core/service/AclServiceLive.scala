/*
 * Implements AclService on top of a KafkaAdminClient, built from the factory's cached admin client
 * layer for the connection parameters of each call. Each method runs one admin call and adapts its
 * result. It then provides the layer and ends with handleError, which narrows the failure type to
 * AclService.Error. setAclForPrincipal reconciles a principal's ACLs in three steps: it reads the
 * current bindings, computes the difference with buildServiceAction, then creates the missing
 * bindings and deletes the extra ones. The companion object also exposes a ZLayer that builds the
 * service from a KafkaClientFactory.
 */
package io.alrelin.devtools.api.core.service

import io.alrelin.devtools.api.common.model.BrokerConnectionParams
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.core.adapters.{KafkaAdminClient, KafkaClientFactory}
import io.alrelin.devtools.api.core.model.acl._
import io.alrelin.devtools.api.core.service.AclService.{DeleteAclsError, SecurityNotEnabledOnServer}
import io.alrelin.devtools.api.core.service.AclServiceLive.buildServiceAction
import org.apache.kafka.common.errors.SecurityDisabledException
import zio._
import zio.prelude._

import scala.util.{Failure, Success}

final class AclServiceLive(kafkaClientFactory: KafkaClientFactory) extends AclService {
  /**
   * Implicit enrichment so that any Task in this class can end with .handleError.
   */
  final implicit private class TaskOps[A](task: Task[A]) {
    // Keeps service errors, turns disabled security into SecurityNotEnabledOnServer and dies on anything else
    def handleError: IO[AclService.Error, A] = task.refineOrDie[AclService.Error] {
      case e: AclService.Error          => e
      case _: SecurityDisabledException => SecurityNotEnabledOnServer
    }
  }

  override def allAcl(brokerConnectionParams: BrokerConnectionParams): IO[AclService.Error, Set[AclBinding]] =
    ZIO
      .serviceWithZIO[KafkaAdminClient](_.allAcl)
      .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))
      .handleError

  override def aclForPrincipal(
    brokerConnectionParams: BrokerConnectionParams,
    aclPrincipal: AclPrincipal
  ): IO[AclService.Error, Set[AclBinding]] =
    ZIO
      .serviceWithZIO[KafkaAdminClient](_.aclForPrincipal(aclPrincipal))
      .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))
      .handleError

  override def aclForTopic(
    topicName: TopicName
  )(brokerConnectionParams: BrokerConnectionParams): IO[AclService.Error, List[AclBinding]] =
    ZIO
      .serviceWithZIO[KafkaAdminClient](_.aclForTopic(topicName))
      .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))
      .handleError

  override def createAcls(
    brokerConnectionParams: BrokerConnectionParams,
    acls: NonEmptySet[AclBinding]
  ): IO[AclService.Error, NonEmptySet[AclBinding]] =
    // mapBoth runs before provideLayer, so any failure from the admin call becomes
    // FailedToCreateAcls for the whole input set and survives handleError as a typed error. On
    // success the input set is returned as is.
    ZIO
      .serviceWithZIO[KafkaAdminClient](_.createAcls(acls))
      .mapBoth(AclService.CreateAclsError.FailedToCreateAcls(acls, _), _ => acls)
      .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))
      .handleError

  override def deleteAcls(
    brokerConnectionParams: BrokerConnectionParams,
    acls: NonEmptySet[AclBinding]
  ): IO[AclService.Error, Unit] =
    // The admin call returns, for each ACL, an optional exception. The check below turns that map
    // into one Try, which fails if any requested ACL was absent from the map or reported an
    // exception.
    ZIO
      .serviceWithZIO[KafkaAdminClient](_.deleteAcls(acls))
      .flatMap(results =>
        ZIO.fromTry(
          acls.toSet.toList.forEach { acl =>
            // For example, a binding missing from the map becomes AclNotFoundWhileDeleting,
            // Some(None) means it was deleted, and Some(Some(e)) becomes FailedToDeleteAcl
            // carrying e.
            results.get(acl) match {
              case None                  => Failure(DeleteAclsError.AclNotFoundWhileDeleting(acl))
              case Some(None)            => Success(())
              case Some(Some(exception)) => Failure(DeleteAclsError.FailedToDeleteAcl(acl, exception))
            }
          }
        )
      )
      .unit
      .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))
      .handleError

  override def setAclForPrincipal(
    brokerConnectionParams: BrokerConnectionParams,
    allAclForPrincipal: AllAclForPrincipal
  ): IO[AclService.Error, Unit] = {
    // The steps run in sequence and stop at the first failure: read, then create, then delete.
    for {
      allAcls       <- aclForPrincipal(brokerConnectionParams, allAclForPrincipal.aclPrincipal)
      serviceAction = buildServiceAction(allAclForPrincipal, allAcls)
      // fromSetOption gives None for an empty set, and foreach over None does nothing, so no admin
      // call is made when there is nothing to create or delete.
      _             <- ZIO.foreach(NonEmptySet.fromSetOption(serviceAction.createAcl))(createAcls(brokerConnectionParams, _))
      _             <- ZIO.foreach(NonEmptySet.fromSetOption(serviceAction.deleteAcl))(deleteAcls(brokerConnectionParams, _))
    } yield ()
  }.handleError
}

object AclServiceLive {

  /** The actions the Acl service performs in order; each of them may be a noop when there is nothing to do.
    */
  private[service] final case class AclServiceAction(createAcl: Set[AclBinding], deleteAcl: Set[AclBinding])

  private[service] def buildServiceAction(
    allAclForPrincipal: AllAclForPrincipal,
    existingAclBinding: Set[AclBinding]
  ): AclServiceAction = {
    // Each line expands into one binding per (operation, permission) pair, all for the same
    // principal. Converting to a Set drops duplicates.
    val wantedAcl = allAclForPrincipal.acls.flatMap { line =>
      line.operationStates.map { case (op, permission) =>
        AclBinding(
          line.pattern,
          AccessControlEntry(allAclForPrincipal.aclPrincipal, line.host, op, permission)
        )
      }
    }.toSet

    // Plain set differences: if wanted is {A, B} and existing is {B, C}, then A is created, C is
    // deleted and B is left alone.
    AclServiceAction(
      wantedAcl -- existingAclBinding,
      existingAclBinding -- wantedAcl
    )
  }

  /**
   * Builds the service from the KafkaClientFactory found in the environment.
   */
  val layer: URLayer[KafkaClientFactory, AclService] =
    ZLayer.fromFunction(new AclServiceLive(_))
}
