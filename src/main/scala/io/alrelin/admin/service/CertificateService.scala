/*
 * Lists an organization's certificates by passing straight to CertificateRepository. The live
 * version cannot fail, so it narrows Task to UIO, and its layer needs only the repository.
 */
package io.alrelin.admin.service

import io.alrelin.admin.domain.models.Certificate
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.core.domain.organization.OrganizationId
import zio.{Task, UIO, URLayer, ZLayer}

trait CertificateService {
  def list(organizationId: OrganizationId): Task[List[Certificate]]
}

final class CertificateServiceLive(repository: CertificateRepository) extends CertificateService {
  override def list(organizationId: OrganizationId): UIO[List[Certificate]] = repository.findByOrganizationId(organizationId)
}

object CertificateServiceLive {
  val layer: URLayer[CertificateRepository, CertificateService] = ZLayer.fromFunction(new CertificateServiceLive(_))
}
