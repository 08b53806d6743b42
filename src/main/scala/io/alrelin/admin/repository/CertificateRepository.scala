/*
 * Reads an organization's certificates. The default method converts each one to KafkaServerCaPem,
 * keeps the order, and gives an empty list when none are stored.
 */
package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.Certificate
import io.alrelin.core.domain.clusters.values.KafkaServerCaPem
import io.alrelin.core.domain.organization.OrganizationId
import zio.UIO

trait CertificateRepository {
  def findByOrganizationId(organizationId: OrganizationId): UIO[List[Certificate]]

  def listOrganizationCertificateAsPem(organizationId: OrganizationId): UIO[List[KafkaServerCaPem]] =
    findByOrganizationId(organizationId).map(_.map(KafkaServerCaPem.fromCert))
}
