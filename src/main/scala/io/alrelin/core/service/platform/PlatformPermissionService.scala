package io.alrelin.core.service.platform

import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.v3.domain.Realm
import zio.Task

import scala.annotation.targetName

trait PlatformPermissionService {

  /** The permissions the user holds on the resource, directly or through a group. */
  def permissionsOn(organizationId: OrganizationId, email: Email, resource: Resource): Task[Set[PlatformPermission]]

  /** The permissions the user holds on the resource within the realm (its organization). */
  def resolvePermissions(realm: Realm, email: Email, resource: Resource): Task[Set[PlatformPermission]] =
    permissionsOn(realm.organizationId, email, resource)

  /** The permissions the user holds on each resource, directly or through a group. */
  def permissionsOnAll(organizationId: OrganizationId, email: Email, resources: List[Resource]): Task[List[Set[PlatformPermission]]]

  /** Keeps the resources on which the user holds every one of `permissions`. */
  def filterResourcesWithPermissions[A](
      organizationId: OrganizationId,
      email: Email,
      resources: List[A],
      permissions: Set[PlatformPermission],
      toResourceId: A => Resource
  ): Task[List[A]] =
    permissionsOnAll(organizationId, email, resources.map(toResourceId))
      .map(resources.zip(_).collect { case (a, held) if permissions.subsetOf(held) => a })

  @targetName("filterResourcesWithPermissionsThen")
  final def filterResourcesWithPermissions[A](
      organizationId: OrganizationId,
      email: Email,
      resources: List[A],
      permissions: Set[PlatformPermission]
  )(toResourceId: A => Resource): Task[List[A]] =
    filterResourcesWithPermissions(organizationId, email, resources, permissions, toResourceId)

  @targetName("filterResourcesWithPermissionsCurried")
  final def filterResourcesWithPermissions[A](organizationId: OrganizationId, email: Email, resources: List[A])(
      permissions: Set[PlatformPermission]
  )(toResourceId: A => Resource): Task[List[A]] =
    filterResourcesWithPermissions(organizationId, email, resources, permissions, toResourceId)

  @targetName("filterResourcesWithPermissionsThenBoth")
  final def filterResourcesWithPermissions[A](organizationId: OrganizationId, email: Email, resources: List[A])(
      permissions: Set[PlatformPermission],
      toResourceId: A => Resource
  ): Task[List[A]] =
    filterResourcesWithPermissions(organizationId, email, resources, permissions, toResourceId)

  /** Keeps the resources on which the user holds some permission. */
  def filterResourcesWithAtLeastOnePermission[A](organizationId: OrganizationId, email: Email, resources: List[A])(
      toResourceId: A => Resource
  ): Task[List[A]] =
    permissionsOnAll(organizationId, email, resources.map(toResourceId))
      .map(resources.zip(_).collect { case (a, held) if held.nonEmpty => a })

  @targetName("filterResourcesWithAtLeastOnePermissionOneList")
  final def filterResourcesWithAtLeastOnePermission[A](
      organizationId: OrganizationId,
      email: Email,
      resources: List[A],
      toResourceId: A => Resource
  ): Task[List[A]] =
    filterResourcesWithAtLeastOnePermission(organizationId, email, resources)(toResourceId)
}
